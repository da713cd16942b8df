// Stand-in for REI's Widget: one element of a recipe view; the stand-in draws nothing.
package me.shedaniel.rei.api.client.gui.widgets;

public class Widget {
}
