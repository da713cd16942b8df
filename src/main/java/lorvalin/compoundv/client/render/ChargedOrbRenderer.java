/*
 * Draws a spinning, pulsing orb of three nested cubes (halo, core, shell) at a world position
 * given relative to the camera. The model parts are built once when the class loads. Both draw and
 * drawFixed hand off to drawInternal, which pushes the matrix stack, places and orients the orb,
 * and then pops. Halo and core go into one buffer, and the shell goes into a second buffer with
 * its own alpha. Colors arrive as packed 0xRRGGBB ints.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class ChargedOrbRenderer {
	private static final class_2960 CORE_TEXTURE = new class_2960("textures/misc/white.png");
	private static final class_2960 SHELL_TEXTURE = new class_2960("textures/misc/white.png");
	/**
	 * Built during class initialisation; the three lookups below depend on it and must use the
	 * same child names that createModel registers.
	 */
	private static final class_630 ROOT = createModel();
	private static final class_630 CORE = ROOT.method_32086("core");
	private static final class_630 HALO = ROOT.method_32086("halo");
	private static final class_630 SHELL = ROOT.method_32086("shell");
	/**
	 * Combined with sizeScale and the pulse; at sizeScale 1 the final scale swings between 0.3864
	 * and 0.42.
	 */
	private static final float MODEL_SCALE = 0.42F;

	private ChargedOrbRenderer() {
	}

	public static void draw(
		class_4587 matrices,
		class_4597 consumers,
		class_243 camera,
		class_243 worldPosition,
		float sizeScale,
		double time,
		int coreColor,
		int haloColor,
		int shellColor,
		float shellAlpha
	) {
		drawInternal(matrices, consumers, camera, worldPosition, sizeScale, time, coreColor, haloColor, shellColor, shellAlpha, true);
	}

	/**
	 * Same appearance as {@link #draw}, without the idle vertical drift.
	 */
	public static void drawFixed(
		class_4587 matrices,
		class_4597 consumers,
		class_243 camera,
		class_243 worldPosition,
		float sizeScale,
		double time,
		int coreColor,
		int haloColor,
		int shellColor,
		float shellAlpha
	) {
		drawInternal(matrices, consumers, camera, worldPosition, sizeScale, time, coreColor, haloColor, shellColor, shellAlpha, false);
	}

	private static void drawInternal(
		class_4587 matrices,
		class_4597 consumers,
		class_243 camera,
		class_243 worldPosition,
		float sizeScale,
		double time,
		int coreColor,
		int haloColor,
		int shellColor,
		float shellAlpha,
		boolean bobbing
	) {
		float animationTime = (float) time;
		// The bob swings within ±0.012 on the world Y axis. drawFixed passes bobbing=false so the
		// orb stays at exactly worldPosition.
		float bob = bobbing ? class_3532.method_15374(animationTime * 0.18F) * 0.012F : 0.0F;
		// The pulse ranges from 0.92 to 1.0, which is a shrink of at most 8%.
		float pulse = 0.96F + (0.04F * class_3532.method_15374(animationTime * 0.32F));
		float scale = MODEL_SCALE * sizeScale * pulse;

		// Subtracting the camera gives a camera-relative offset, so the incoming matrices must
		// already be set up for camera-relative drawing.
		class_243 local = worldPosition.method_1031(0.0D, bob, 0.0D).method_1020(camera);
		// Pairs with the pop at the end of the method; no early return may come between them, or
		// the caller's stack is left unbalanced.
		matrices.method_22903();
		matrices.method_22904(local.field_1352, local.field_1351, local.field_1350);
		// The three axes turn at different rates (0.15, 0.1, 0.05 radians per time unit) and are
		// applied Y, then X, then Z.
		matrices.method_22907(new Quaternionf().rotateY(animationTime * 0.15F));
		matrices.method_22907(new Quaternionf().rotateX(animationTime * 0.1F));
		matrices.method_22907(new Quaternionf().rotateZ(animationTime * 0.05F));
		matrices.method_22905(scale, scale, scale);

		// Full block and sky light
		int light = 15728880;
		class_4588 emissive = consumers.getBuffer(class_1921.method_42600(CORE_TEXTURE));
		// The halo is drawn first at alpha 0.20, and the core follows at full alpha into the same
		// buffer.
		HALO.method_22699(matrices, emissive, light, class_4608.field_21444, red(haloColor), green(haloColor), blue(haloColor), 0.20F);
		CORE.method_22699(matrices, emissive, light, class_4608.field_21444, red(coreColor), green(coreColor), blue(coreColor), 1.0F);
		class_4588 shell = consumers.getBuffer(class_1921.method_23580(SHELL_TEXTURE));
		// shellAlpha is passed straight through without clamping.
		SHELL.method_22699(matrices, shell, light, class_4608.field_21444, red(shellColor), green(shellColor), blue(shellColor), shellAlpha);
		matrices.method_22909();
	}

	/**
	 * Three cubes centred on the origin with edge lengths 2, 4 and 6, all mapped from UV 0,0 of a
	 * 16×16 texture.
	 */
	private static class_630 createModel() {
		class_5609 data = new class_5609();
		class_5610 root = data.method_32111();
		root.method_32117("core", class_5606.method_32108()
			.method_32101(0, 0).method_32097(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
			class_5603.field_27701);
		root.method_32117("halo", class_5606.method_32108()
			.method_32101(0, 0).method_32097(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F),
			class_5603.field_27701);
		root.method_32117("shell", class_5606.method_32108()
			.method_32101(0, 0).method_32097(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
			class_5603.field_27701);
		return class_5607.method_32110(data, 16, 16).method_32109();
	}

	/**
	 * Bits 16–23 scaled to 0–1; for example, 0xFF8000 gives red 1.0, green about 0.502 and blue 0.
	 * Any alpha byte is ignored.
	 */
	private static float red(int rgb) {
		return ((rgb >> 16) & 0xFF) / 255.0F;
	}

	private static float green(int rgb) {
		return ((rgb >> 8) & 0xFF) / 255.0F;
	}

	private static float blue(int rgb) {
		return (rgb & 0xFF) / 255.0F;
	}
}
