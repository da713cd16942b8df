// Stand-in for Sodium's Option: one setting shown on a Sodium options page.
package me.jellysquid.mods.sodium.client.gui.options;

public interface Option<T> {
}
