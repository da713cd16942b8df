// Stand-in for the game's ShaderProgramSetupView (Minecraft 1.20.1, intermediary name class_3679).
package net.minecraft;

public interface class_3679 {
}
