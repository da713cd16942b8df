/*
 * Builds a settings screen of labelled buttons in which each button reads one field of the shared
 * VisualEffectsConfig instance through the Setting enum, changes it on click, relabels itself and
 * saves straight away. Level fields advance with Level.next() and are coloured green for ON,
 * yellow for REDUCED and red for any other value, while boolean fields flip between ON and OFF.
 * method_25426 lays the buttons out in two columns beneath two headings that method_25394 draws,
 * and method_25419 saves once more before handing the parent screen to the client.
 */
package lorvalin.compoundv.client.gui;

import lorvalin.compoundv.client.config.VisualEffectsConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class VisualEffectsSettingsScreen extends class_437 {
	/**
	 * Plain 0xRRGGBB values used as text style colours, unlike the 0xFFFFFFFF rule colour in
	 * drawSection, which carries an alpha byte.
	 */
	private static final int GREEN = 0x55FF55;
	private static final int YELLOW = 0xFFFF55;
	private static final int RED = 0xFF5555;

	/**
	 * Kept only so that method_25419 can pass it to the client's method_1507 when this screen
	 * closes.
	 */
	private final class_437 parent;

	public VisualEffectsSettingsScreen(class_437 parent) {
		super(class_2561.method_43471("screen.compoundv.visual_settings"));
		this.parent = parent;
	}

	public static class_2561 menuTitle() {
		return class_2561.method_43471("screen.compoundv.video_settings");
	}

	@Override
	protected void method_25426() {
		// Each column is half the width left after a 30-pixel margin, capped at 300. For example,
		// a width of 400 gives (400 - 30) / 2 = 185, so leftX = 200 - 185 - 5 = 10 and rightX =
		// 205, and the right column ends at 390.
		int width = Math.min(300, (this.field_22789 - 30) / 2);
		int gap = 10;
		int leftX = this.field_22789 / 2 - width - gap / 2;
		int rightX = this.field_22789 / 2 + gap / 2;
		int top = 76;

		this.method_37063(levelButton(leftX, top, width, "Screenshake", Setting.SCREENSHAKE));
		this.method_37063(levelButton(rightX, top, width, "Afterimages", Setting.AFTERIMAGES));
		this.method_37063(levelButton(leftX, top + 28, width, "Particles", Setting.PARTICLES));
		this.method_37063(toggleButton(rightX, top + 28, width, "Screen Distortion", Setting.DISTORTION));
		this.method_37063(levelButton(leftX, top + 56, width, "Aerodynamic VFX", Setting.AERODYNAMICS));
		// Rows start at 76, 104 and 132 and sit under the Intensity heading drawn at 56. top + 112
		// = 188 puts this row below the Visibility & Camera heading at 168, so the slot at top +
		// 84 stays empty.
		this.method_37063(toggleButton(leftX, top + 112, width, "Blood", Setting.BLOOD));
		this.method_37063(toggleButton(rightX, top + 112, width, "Dynamic FOV", Setting.FOV));

		// The two footer buttons are each at most 220 wide, sit 6 pixels either side of centre,
		// and are placed 30 pixels above the bottom edge.
		int footerWidth = Math.min(220, (this.field_22789 - 30) / 2);
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> {
			// Button labels are computed only when a button is built or clicked, so after the
			// values are reset the screen is rebuilt with method_41843 rather than left showing
			// the old text.
			VisualEffectsConfig.reset();
			this.method_41843();
		}).method_46434(this.field_22789 / 2 - footerWidth - 6, this.field_22790 - 30, footerWidth, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
			.method_46434(this.field_22789 / 2 + 6, this.field_22790 - 30, footerWidth, 20).method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// The super call comes last so that whatever it draws lands over the background, the title
		// and the headings.
		this.method_25420(context);
		context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 18, 0xFFFFFF);
		this.drawSection(context, "Intensity", 56);
		this.drawSection(context, "Visibility & Camera", 168);
		super.method_25394(context, mouseX, mouseY, delta);
	}

	@Override
	public void method_25419() {
		// Saves on every close path, even though each button click has already saved.
		VisualEffectsConfig.save();
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	/**
	 * The initial label is taken from the current level. Each click advances the level, rebuilds
	 * the label from the value read back out of the config, and saves at once.
	 */
	private class_4185 levelButton(int x, int y, int width, String label, Setting setting) {
		return class_4185.method_46430(levelText(label, level(setting)), button -> {
			setLevel(setting, level(setting).next());
			button.method_25355(levelText(label, level(setting)));
			VisualEffectsConfig.save();
		}).method_46434(x, y, width, 20).method_46431();
	}

	/**
	 * Mirrors levelButton for boolean fields: the click negates the current value, relabels the
	 * button from the stored result and saves.
	 */
	private class_4185 toggleButton(int x, int y, int width, String label, Setting setting) {
		return class_4185.method_46430(toggleText(label, enabled(setting)), button -> {
			setEnabled(setting, !enabled(setting));
			button.method_25355(toggleText(label, enabled(setting)));
			VisualEffectsConfig.save();
		}).method_46434(x, y, width, 20).method_46431();
	}

	/**
	 * Draws two white rules, each one pixel tall (y + 4 to y + 5), on either side of the centred
	 * label, with an 8-pixel gap between each rule and the label. With a width of 400 and a label
	 * 60 wide, lineWidth = min(300, 182) = 182, so the rules run from 18 to 162 and from 238 to
	 * 382.
	 */
	private void drawSection(class_332 context, String label, int y) {
		int centerX = this.field_22789 / 2;
		int labelWidth = this.field_22793.method_1727(label);
		int lineWidth = Math.min(300, this.field_22789 / 2 - 18);
		context.method_25294(centerX - lineWidth, y + 4, centerX - labelWidth / 2 - 8, y + 5, 0xFFFFFFFF);
		context.method_25294(centerX + labelWidth / 2 + 8, y + 4, centerX + lineWidth, y + 5, 0xFFFFFFFF);
		context.method_25300(this.field_22793, label, centerX, y, 0xFFFFFF);
	}

	/**
	 * Shows the enum constant's name as it stands; any level other than ON or REDUCED falls
	 * through to red.
	 */
	private static class_5250 levelText(String label, VisualEffectsConfig.Level level) {
		int color = level == VisualEffectsConfig.Level.ON ? GREEN
			: level == VisualEffectsConfig.Level.REDUCED ? YELLOW : RED;
		return class_2561.method_43470(label + ": ").method_10852(class_2561.method_43470(level.name()).method_27694(style -> style.method_36139(color)));
	}

	private static class_5250 toggleText(String label, boolean enabled) {
		return class_2561.method_43470(label + ": ").method_10852(class_2561.method_43470(enabled ? "ON" : "OFF")
			.method_27694(style -> style.method_36139(enabled ? GREEN : RED)));
	}

	/**
	 * DISTORTION, BLOOD and FOV have no level field, so they fall to the default and read as ON.
	 */
	private static VisualEffectsConfig.Level level(Setting setting) {
		VisualEffectsConfig config = VisualEffectsConfig.get();
		return switch (setting) {
			case SCREENSHAKE -> config.screenshake;
			case AFTERIMAGES -> config.afterimages;
			case PARTICLES -> config.particles;
			case AERODYNAMICS -> config.aerodynamicVfx;
			default -> VisualEffectsConfig.Level.ON;
		};
	}

	/**
	 * This switch has no default, so Setting values without a level field leave the config
	 * unchanged.
	 */
	private static void setLevel(Setting setting, VisualEffectsConfig.Level value) {
		VisualEffectsConfig config = VisualEffectsConfig.get();
		switch (setting) {
			case SCREENSHAKE -> config.screenshake = value;
			case AFTERIMAGES -> config.afterimages = value;
			case PARTICLES -> config.particles = value;
			case AERODYNAMICS -> config.aerodynamicVfx = value;
		}
	}

	/**
	 * Setting values without a boolean field fall to the default and read as true.
	 */
	private static boolean enabled(Setting setting) {
		VisualEffectsConfig config = VisualEffectsConfig.get();
		return switch (setting) {
			case DISTORTION -> config.screenDistortion;
			case BLOOD -> config.blood;
			case FOV -> config.dynamicFov;
			default -> true;
		};
	}

	private static void setEnabled(Setting setting, boolean value) {
		VisualEffectsConfig config = VisualEffectsConfig.get();
		switch (setting) {
			case DISTORTION -> config.screenDistortion = value;
			case BLOOD -> config.blood = value;
			case FOV -> config.dynamicFov = value;
		}
	}

	/**
	 * Used only as a switch key to pick a config field: the first four constants map to Level
	 * fields and the last three map to booleans.
	 */
	@Environment(EnvType.CLIENT)
	private enum Setting {
		SCREENSHAKE,
		AFTERIMAGES,
		PARTICLES,
		AERODYNAMICS,
		DISTORTION,
		BLOOD,
		FOV
	}
}
