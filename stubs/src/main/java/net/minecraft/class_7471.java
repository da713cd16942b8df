// Stand-in for the game's SignedMessage (Minecraft 1.20.1, intermediary name class_7471).
package net.minecraft;

/** A chat message; the stand-in signs nothing and keeps only the text. */
public class class_7471 {
    private final String content;

    private class_7471(String content) { this.content = content; }

    public static class_7471 method_45041(String content) { return new class_7471(content); }
    public String content() { return content; }
}
