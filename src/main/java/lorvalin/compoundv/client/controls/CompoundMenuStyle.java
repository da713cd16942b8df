/*
 * Gathers the compound menu's shared color constants and texture identifiers in one place so every
 * screen element draws with the same palette. The colors are packed ints whose top byte is alpha,
 * as in 0xAARRGGBB.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/** Palette and pattern resources for the compound menu. */
@Environment(EnvType.CLIENT)
public final class CompoundMenuStyle {
    // Ambient and gradient colors.
    public static final int WORLD_VEIL = 0xB0143035;
    /**
     * The two ends of the left-side gradient; both are partly transparent, with alphas 0xED and
     * 0xD9.
     */
    public static final int LEFT_GRADIENT_TOP = 0xED071A1E;
    public static final int LEFT_GRADIENT_BOTTOM = 0xD90A2428;
    public static final int PLAYER_STAGE_TINT = 0x6514484E;

    // Frames and controls.
    public static final int PANEL = 0xC7092428;
    /**
     * PANEL_DEEP is more opaque than PANEL, with alpha 0xE0 against 0xC7.
     */
    public static final int PANEL_DEEP = 0xE005171A;
    public static final int ROW = 0xC211292C;
    public static final int ROW_HOVER = 0xDB17363A;
    /**
     * Alpha 0x6B is about 42% opaque, much fainter than ROW.
     */
    public static final int ROW_PLACEHOLDER = 0x6B0B2023;

    // Text and accents.
    public static final int CREAM = 0xFFF2E9CB;
    public static final int CREAM_MUTED = 0xFFD4CBAE;
    public static final int TEXT = 0xFFF8F5E9;
    public static final int MUTED_TEXT = 0xFFBBBEB4;
    public static final int CYAN = 0xFF19D9D0;
    public static final int CYAN_LIGHT = 0xFF88FFF6;
    public static final int GOLD = 0xFFFFC94D;
    public static final int GOLD_LIGHT = 0xFFFFE4A0;
    public static final int TOXICITY = 0xFFD33F52;
    public static final int TOXICITY_LIGHT = 0xFFFF8A97;
    /**
     * The one translucent gauge color, alpha 0x73.
     */
    public static final int EMPTY_GAUGE = 0x73102F32;

    public static final int DIVIDER = 0x80C7C7B4;
    public static final int SHADOW = 0x78000000;
    /**
     * Alpha 0x38 is about 22% opaque, light enough to lay over pattern textures.
     */
    public static final int PATTERN_TINT = 0x38B6E7DE;

    /**
     * Texture paths are resolved through TheBoysMod.id, so all four share whatever namespace that
     * method supplies.
     */
    public static final class_2960 DARK_PATTERN =
            TheBoysMod.id("textures/gui/compound_menu/dark_pattern.png");
    public static final class_2960 CREAM_PATTERN =
            TheBoysMod.id("textures/gui/compound_menu/cream_pattern.png");
    public static final class_2960 VIAL_FRAME =
            TheBoysMod.id("textures/gui/compound_menu/vial_frame.png");
    public static final class_2960 SELECTION_CORNERS =
            TheBoysMod.id("textures/gui/compound_menu/selection_corners.png");

    /**
     * Constants only; the private constructor prevents instances.
     */
    private CompoundMenuStyle() {
    }
}
