// Stand-in for the game's RunArgs (Minecraft 1.20.1, intermediary name class_542): where the game keeps its files and the window's size.
package net.minecraft;

import java.io.File;

public class class_542 {
    final File runDirectory;
    final int windowWidth;
    final int windowHeight;

    public class_542(File runDirectory, int windowWidth, int windowHeight) {
        this.runDirectory = runDirectory;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }
}
