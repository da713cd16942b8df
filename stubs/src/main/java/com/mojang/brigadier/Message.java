// Stand-in for Brigadier's Message: text a command error or tooltip shows; the game's Text implements it.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
