/*
 * Shows a charge meter for the active ability. A client tick handler asks per-ability client
 * classes for a progress value, smooths it and fades it out. The HUD renderers then draw the
 * result as a horizontal bar or as a curved arc of discs. tick writes the shared static snapshot
 * `displayed` and renderRuntime only reads it, so each frame draws the state left by the latest
 * tick. Layout code converts stored screen fractions to pixel bounds and back (bounds,
 * layoutFromBounds) and keeps layouts on screen (sanitize). notifyAdjustment opens a short window
 * in which holding certain controls shows an adjustment level instead of a charge.
 */
package lorvalin.compoundv.client.hud;

import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.blood.BloodPiercingClient;
import lorvalin.compoundv.client.butcher.ButcherClient;
import lorvalin.compoundv.client.controls.AbilityInputRouter;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.naqib.NaqibClient;
import lorvalin.compoundv.client.soldierboy.SoldierBoyClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.client.superjump.SuperJumpClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class ChargeProgressHud {

	/**
	 * Default anchor in pixels on a 640x360 reference screen. The fractions below work out to
	 * 319/640 = 0.4984375 and 179/360 ≈ 0.4972, just left of and above the center.
	 */
	public static final int DEFAULT_ANCHOR_PIXELS_X = 319;
	public static final int DEFAULT_ANCHOR_PIXELS_Y = 179;
	public static final int DEFAULT_SIMPLE_WIDTH_PIXELS = 33;
	public static final int DEFAULT_SIMPLE_HEIGHT_PIXELS = 5;
	private static final int DEFAULT_REFERENCE_WIDTH = 640;
	private static final int DEFAULT_REFERENCE_HEIGHT = 360;
	public static final double DEFAULT_ANCHOR_X = DEFAULT_ANCHOR_PIXELS_X / (double) DEFAULT_REFERENCE_WIDTH;
	public static final double DEFAULT_ANCHOR_Y = DEFAULT_ANCHOR_PIXELS_Y / (double) DEFAULT_REFERENCE_HEIGHT;
	public static final double DEFAULT_SCALE_WIDTH = 0.025;
	public static final double DEFAULT_SCALE_HEIGHT = 0.16;
	/**
	 * Horizontal gap, as a fraction of screen width, between the anchor and the near edge of a
	 * curved meter.
	 */
	private static final double CURVED_X_OFFSET = 0.02;
	/**
	 * Drop of the simple bar's top below the anchor, as a fraction of screen height; 0.035 × 360 =
	 * 12.6 pixels on the reference screen.
	 */
	private static final double SIMPLE_Y_OFFSET = 0.035;
	/**
	 * The simple bar takes its screen width from the layout height and its screen height from the
	 * layout width, each scaled by one of these factors.
	 */
	private static final double SIMPLE_WIDTH_FACTOR = 0.85;
	private static final double SIMPLE_HEIGHT_FACTOR = 0.18;
	private static final int MIN_SIMPLE_BAR_HEIGHT = 5;
	/**
	 * Steps for a full-length stroke; shorter strokes use proportionally fewer.
	 */
	private static final int CURVE_SAMPLES = 48;
	/**
	 * Number of ticks a meter keeps fading after its source stops reporting progress.
	 */
	private static final int FADE_TICKS = 10;
	private static final int BLOOD_COLOR = 0xA81529;
	private static final int CHEST_BLAST_COLOR = 0xB5E836;
	private static final int STARLIGHT_COLOR = 0xFFF04A;
	private static final int STORMFRONT_COLOR = 0x55C7FF;

	/**
	 * tick, reset and notifyAdjustment write this state and renderRuntime reads it. displayed is
	 * the snapshot to draw, and null draws nothing. displayedProgress is the smoothed value
	 * carried between ticks, fadeTicks the fade left, adjustmentVisibleTicks the adjustment
	 * window, and observedPower the power id from the previous tick.
	 */
	private static ChargeProgressSnapshot displayed;
	private static float displayedProgress;
	private static int fadeTicks;
	private static int adjustmentVisibleTicks;
	private static class_2960 observedPower;

	private ChargeProgressHud() {
	}

	/**
	 * Until this is registered tick never runs, so displayed stays null and renderRuntime draws
	 * nothing.
	 */
	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(ChargeProgressHud::tick);
	}

	/**
	 * In SIMPLE_BAR mode the bar is height × 0.85 = 0.0515625 of the screen wide, which is 33
	 * pixels at 640. It is width × 0.18 ≈ 0.01389 tall, which is 5 pixels at 360.
	 */
	public static HudElementLayout defaultLayout(boolean visible, boolean locked) {
		// Scales matching the default 33x5 pixel simple bar on a 640x360 reference screen
		return sanitize(new HudElementLayout(
				DEFAULT_ANCHOR_X,
				DEFAULT_ANCHOR_Y,
				0.0771604938271605,
				0.06066176470588235,
				visible,
				locked,
				ChargeProgressMode.SIMPLE_BAR,
				ResourceBarMode.HORIZONTAL,
				ResourceTextMode.NAME_AND_VALUE,
				AbilityHudMode.COOLDOWN_CONTROLS));
	}

	/**
	 * The anchor is not the box corner. A simple bar is centered on it horizontally and hangs
	 * SIMPLE_Y_OFFSET below it. A curved meter sits CURVED_X_OFFSET to its right, a flipped one
	 * the same distance to its left, and both are centered on it vertically. For the default
	 * layout at 640x360, the left edge 319 − 16.5 = 302.5 rounds to 303 and the top 179 + 12.6 =
	 * 191.6 rounds to 192, giving a 33x5 box.
	 */
	public static HudElementDefinition.Bounds bounds(HudElementLayout layout, int screenWidth, int screenHeight) {
		double anchorX = layout.x();
		double anchorY = layout.y();
		double w;
		double h;
		double x;
		double y;
		if (layout.chargeMode() == ChargeProgressMode.SIMPLE_BAR) {
			w = layout.height() * SIMPLE_WIDTH_FACTOR;
			h = layout.width() * SIMPLE_HEIGHT_FACTOR;
			x = anchorX - (w * 0.5);
			y = anchorY + SIMPLE_Y_OFFSET;
		} else if (layout.chargeMode() == ChargeProgressMode.CURVED_FLIPPED) {
			w = layout.width();
			h = layout.height();
			x = anchorX - CURVED_X_OFFSET - w;
			y = anchorY - (h * 0.5);
		} else {
			w = layout.width();
			h = layout.height();
			x = anchorX + CURVED_X_OFFSET;
			y = anchorY - (h * 0.5);
		}
		// Width is at least 2 pixels, and height at least 2 or 5 for a simple bar, so a tiny or
		// zero layout still yields a box with area; 5 leaves drawSimpleBar a 1-pixel border and a
		// 3-pixel interior.
		int left = (int) Math.round(x * screenWidth);
		int top = (int) Math.round(y * screenHeight);
		int width = Math.max(2, (int) Math.round(w * screenWidth));
		int minHeight = layout.chargeMode() == ChargeProgressMode.SIMPLE_BAR ? MIN_SIMPLE_BAR_HEIGHT : 2;
		int height = Math.max(minHeight, (int) Math.round(h * screenHeight));
		return new HudElementDefinition.Bounds(left, top, width, height);
	}

	/**
	 * Reverses bounds, turning a pixel box back into fractions, and treats a screen size of zero
	 * as 1 to avoid dividing by zero. Pixel rounding and the minimum sizes are not undone, so a
	 * round trip can drift slightly.
	 */
	public static HudElementLayout layoutFromBounds(
			HudElementLayout original,
			HudElementDefinition.Bounds bounds,
			int screenWidth,
			int screenHeight) {
		double x = bounds.x() / (double) Math.max(1, screenWidth);
		double y = bounds.y() / (double) Math.max(1, screenHeight);
		double w = bounds.width() / (double) Math.max(1, screenWidth);
		double h = bounds.height() / (double) Math.max(1, screenHeight);
		if (original.chargeMode() == ChargeProgressMode.SIMPLE_BAR) {
			// w / 0.85 recovers the layout height and h / 0.18 the layout width. The locals
			// therefore hold the swapped values and are passed height first, matching the swap in
			// bounds.
			double width = w / SIMPLE_WIDTH_FACTOR;
			double height = h / SIMPLE_HEIGHT_FACTOR;
			// The anchor is the box's horizontal center and lies SIMPLE_Y_OFFSET above its top,
			// reversing the placement in bounds.
			double anchorX = x + (w * 0.5);
			double anchorY = y - SIMPLE_Y_OFFSET;
			return original.withBounds(anchorX, anchorY, height, width);
		}
		if (original.chargeMode() == ChargeProgressMode.CURVED_FLIPPED) {
			// A flipped box ends CURVED_X_OFFSET left of the anchor, so the anchor lies past its
			// right edge; a normal curve starts that far right of the anchor.
			double anchorX = x + w + CURVED_X_OFFSET;
			double anchorY = y + (h * 0.5);
			return original.withBounds(anchorX, anchorY, w, h);
		}
		double anchorX = x - CURVED_X_OFFSET;
		double anchorY = y + (h * 0.5);
		return original.withBounds(anchorX, anchorY, w, h);
	}

	/**
	 * Sizes are limited to a minimum and a maximum of 0.35 of the screen. The minimum is 0.005 for
	 * a simple bar, and 0.012 wide by 0.060 tall for curves. The anchor is then limited so the
	 * drawn box stays within 0–1. For example, a simple bar 0.0516 wide keeps its anchor x between
	 * 0.0258 and 0.9742.
	 */
	public static HudElementLayout sanitize(HudElementLayout value) {
		boolean simple = value.chargeMode() == ChargeProgressMode.SIMPLE_BAR;
		double min = simple ? 0.005 : 0.012;
		double width = class_3532.method_15350(value.width(), min, 0.35);
		double height = class_3532.method_15350(value.height(), simple ? 0.005 : 0.060, 0.35);
		double minX;
		double maxX;
		double minY;
		double maxY;
		if (simple) {
			double w = height * SIMPLE_WIDTH_FACTOR;
			double h = width * SIMPLE_HEIGHT_FACTOR;
			minX = w * 0.5;
			maxX = 1.0 - (w * 0.5);
			// minY is negative because the bar hangs below the anchor; an anchor at −0.035 puts
			// the bar's top exactly at 0.
			minY = -SIMPLE_Y_OFFSET;
			maxY = 1.0 - SIMPLE_Y_OFFSET - h;
		} else if (value.chargeMode() == ChargeProgressMode.CURVED_FLIPPED) {
			minX = CURVED_X_OFFSET + width;
			maxX = 1.0;
			minY = height * 0.5;
			maxY = 1.0 - (height * 0.5);
		} else {
			minX = 0.0;
			maxX = 1.0 - CURVED_X_OFFSET - width;
			minY = height * 0.5;
			maxY = 1.0 - (height * 0.5);
		}
		// Taking max(min, max) as the upper limit keeps the range non-empty; if the element
		// outgrew its room, the anchor would land on the minimum.
		double x = class_3532.method_15350(value.x(), minX, Math.max(minX, maxX));
		double y = class_3532.method_15350(value.y(), minY, Math.max(minY, maxY));
		return new HudElementLayout(
				x,
				y,
				width,
				height,
				value.visible(),
				value.locked(),
				value.chargeMode(),
				value.resourceBarMode(),
				value.resourceTextMode(),
				value.abilityHudMode());
	}

	/**
	 * Draws fixed sample values (64% fill, a fixed color, full opacity) so the meter shows even
	 * when nothing is charging.
	 */
	public static void renderPreview(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
		renderMeter(context, bounds, 0.64f, 0xFF715C, 1.0f, renderContext.layout().chargeMode());
	}

	/**
	 * The static is read once into a local, so the null check, the alpha check and the draw all
	 * use the same snapshot.
	 */
	public static void renderRuntime(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
		ChargeProgressSnapshot snapshot = displayed;
		if (snapshot == null || snapshot.alpha() <= 0.0f) {
			return;
		}
		renderMeter(context, bounds, snapshot.progress(), snapshot.colorRgb(), snapshot.alpha(), renderContext.layout().chargeMode());
	}

	/**
	 * Each tick first counts down the adjustment window. A change of power, or no power at all,
	 * then clears all state so one ability's meter never carries over to another. A live value is
	 * smoothed, shown at full opacity and refills the fade counter. Without a live value the last
	 * snapshot keeps its progress and fades out.
	 */
	private static void tick(class_310 client) {
		if (adjustmentVisibleTicks > 0) {
			adjustmentVisibleTicks--;
		}
		class_2960 currentPower = CompoundControlsData.displayedPowerId();
		// With a null power this resets on every tick. A super jump charge can still appear
		// because resolveLive checks it before the power id.
		if (currentPower == null || !currentPower.equals(observedPower)) {
			reset();
			observedPower = currentPower;
		}
		ChargeProgressSnapshot live = resolveLive(client, currentPower);
		if (live != null) {
			// Stormfront and super jump values are copied directly. Other sources close 45% of the
			// remaining gap per tick while the source stays the same, for example 0 → 0.45 →
			// 0.6975 → 0.8336 toward 1.0. They snap to the live value once within 0.002, and a new
			// source starts at its live value.
			if (live.source() == ChargeProgressSnapshot.Source.STORMFRONT
				|| live.source() == ChargeProgressSnapshot.Source.SUPER_JUMP) {
				displayedProgress = live.progress();
			} else if (displayed != null && displayed.source() == live.source()) {
				displayedProgress += (live.progress() - displayedProgress) * 0.45f;
				if (Math.abs(displayedProgress - live.progress()) < 0.002f) {
					displayedProgress = live.progress();
				}
			} else {
				displayedProgress = live.progress();
			}
			// Refilled on every live tick, so the fade only begins once the source stops
			// reporting.
			fadeTicks = FADE_TICKS;
			displayed = new ChargeProgressSnapshot(true, clampProgress(displayedProgress), live.source(), live.colorRgb(), 1.0f);
			return;
		}
		if (displayed == null) {
			return;
		}
		// The first tick without a live value takes this from 10 to 9, so the meter fades for nine
		// ticks and is cleared on the tenth.
		fadeTicks--;
		if (fadeTicks <= 0) {
			displayed = null;
			return;
		}
		// Smoothstep of the remaining fraction: at 9 ticks linear is 0.9 and alpha 0.81 × 1.2 =
		// 0.972, at 1 tick 0.01 × 2.8 = 0.028. Progress and color stay frozen at their last live
		// values.
		float linear = fadeTicks / (float) FADE_TICKS;
		float alpha = linear * linear * (3.0f - 2.0f * linear);
		displayed = new ChargeProgressSnapshot(false, displayed.progress(), displayed.source(), displayed.colorRgb(), alpha);
	}

	/**
	 * Checks sources in priority order: a super jump charge, which needs no power id, then an
	 * adjustment level, then the charge for the id's path. Each source reports a negative value
	 * when it has nothing to show, and that becomes null here.
	 */
	private static ChargeProgressSnapshot resolveLive(class_310 client, class_2960 powerId) {
		if (client == null || client.field_1724 == null) {
			return null;
		}
		float superJumpProgress = SuperJumpClient.chargeHudProgress();
		if (superJumpProgress >= 0.0f) {
			return snapshot(superJumpProgress, ChargeProgressSnapshot.Source.SUPER_JUMP, 0xDDEEFF);
		}
		if (powerId == null) {
			return null;
		}
		ChargeProgressSnapshot adjustment = resolveAdjustment(client, powerId);
		if (adjustment != null) {
			return adjustment;
		}
		// Some paths share a source: naqib with golden_boy, and butcher with love_sausage. kimiko
		// reads the soldier_boy progress but is tagged KIMIKO. Unknown paths show nothing.
		return switch (powerId.method_12832()) {
			case "naqib", "golden_boy" -> {
				float progress = NaqibClient.chargeProgress();
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.NAQIB, 0xFFB04A);
			}
			case "granite_blast" -> {
				float progress = GraniteBlastClient.chargeHudProgress(client.field_1724);
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.GRANITE, GraniteBlastClient.chargeHudColor(client.field_1724));
			}
			case "blood_manipulation" -> {
				// The tendril rip charge takes precedence; blood piercing is read only when that
				// is negative.
				float progress = BloodManipulationClient.tendrilRipChargeProgress();
				if (progress < 0.0f) {
					progress = BloodPiercingClient.chargeHudProgress(client.field_1724);
				}
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.BLOOD, BLOOD_COLOR);
			}
			case "soldier_boy" -> {
				float progress = SoldierBoyClient.chargeHudProgress(client.field_1724);
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.SOLDIER_BOY, CHEST_BLAST_COLOR);
			}
			case "kimiko" -> {
				float progress = SoldierBoyClient.chargeHudProgress(client.field_1724);
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.KIMIKO, CHEST_BLAST_COLOR);
			}
			case "starlight" -> {
				float progress = StarlightClient.chargeHudProgress(client.field_1724);
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.STARLIGHT, STARLIGHT_COLOR);
			}
			case "butcher", "love_sausage" -> {
				float progress = ButcherClient.chargeHudProgress();
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.BUTCHER, 0x9E2430);
			}
			case "stormfront" -> {
				float progress = StormfrontClient.chargeHudProgress(client.field_1724);
				yield progress < 0.0f ? null : snapshot(progress, ChargeProgressSnapshot.Source.STORMFRONT, STORMFRONT_COLOR);
			}
			default -> null;
		};
	}

	/**
	 * Returns a level only within notifyAdjustment's 20-tick window and while the matching control
	 * is physically held; the first matching check wins.
	 */
	private static ChargeProgressSnapshot resolveAdjustment(class_310 client, class_2960 powerId) {
		if (client == null || client.field_1724 == null || powerId == null || adjustmentVisibleTicks <= 0) {
			return null;
		}
		String path = powerId.method_12832();
		if (("homelander".equals(path) || "heat_vision".equals(path) || "sixseven".equals(path))
			&& AbilityInputRouter.isPhysicallyPressed("laser_eyes")) {
			return snapshot(LaserVisionClient.intensityAdjustmentProgress(), ChargeProgressSnapshot.Source.ADJUSTMENT, LaserVisionClient.eyeGlowColor(client.field_1724));
		}
		if ("a_train".equals(path) && AbilityInputRouter.isPhysicallyPressed("speed_control")) {
			return snapshot(LaserVisionClient.intensityAdjustmentProgress(), ChargeProgressSnapshot.Source.ADJUSTMENT, 0xFFB02E);
		}
		if ("granite_blast".equals(path) && AbilityInputRouter.isPhysicallyPressed("bullets")) {
			// Level 1 maps to 0, level 5 to 4/9 ≈ 0.444 and level 10 to 1; snapshot clamps
			// anything outside that range.
			return snapshot((GraniteBlastClient.bulletFireRateLevel() - 1) / 9.0f, ChargeProgressSnapshot.Source.ADJUSTMENT, GraniteBlastClient.chargeHudColor(client.field_1724));
		}
		return null;
	}

	/**
	 * Every live snapshot goes through here. Progress is clamped to 0–1, and the color's top byte
	 * is cleared so withAlpha can place alpha there.
	 */
	private static ChargeProgressSnapshot snapshot(float progress, ChargeProgressSnapshot.Source source, int color) {
		return new ChargeProgressSnapshot(true, clampProgress(progress), source, color & 0xFFFFFF, 1.0f);
	}

	private static float clampProgress(float value) {
		return class_3532.method_15363(value, 0.0f, 1.0f);
	}

	/**
	 * Also closes the adjustment window, so a power change hides an adjustment level even while
	 * its control stays held.
	 */
	private static void reset() {
		displayed = null;
		displayedProgress = 0.0f;
		fadeTicks = 0;
		adjustmentVisibleTicks = 0;
	}

	/**
	 * Opens or restarts a 20-tick window in which resolveAdjustment may show an adjustment level;
	 * tick counts it down.
	 */
	public static void notifyAdjustment() {
		adjustmentVisibleTicks = 20;
	}

	private static void renderMeter(class_332 context, HudElementDefinition.Bounds bounds, float progress, int colorRgb, float alpha, ChargeProgressMode mode) {
		if (mode == ChargeProgressMode.SIMPLE_BAR) {
			drawSimpleBar(context, bounds, progress, colorRgb, alpha);
		} else {
			drawCurved(context, bounds, progress, colorRgb, alpha, mode == ChargeProgressMode.CURVED_FLIPPED);
		}
	}

	/**
	 * Draws a dark frame over the whole box, then a translucent inset track, then the colored fill
	 * from the left. The border is height / 3 limited to 1–2 pixels. The default 5-pixel bar gets
	 * a 1-pixel border and a 31-pixel interior, where 50% fills round(15.5) = 16 pixels.
	 */
	private static void drawSimpleBar(class_332 context, HudElementDefinition.Bounds bounds, float progress, int colorRgb, float alpha) {
		int border = Math.max(1, Math.min(2, bounds.height() / 3));
		context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), withAlpha(0x050505, alpha));
		int innerLeft = bounds.x() + border;
		int innerTop = bounds.y() + border;
		// Max keeps the inner box from inverting when the bounds are smaller than two borders.
		int innerRight = Math.max(innerLeft, bounds.right() - border);
		int innerBottom = Math.max(innerTop, bounds.bottom() - border);
		context.method_25294(innerLeft, innerTop, innerRight, innerBottom, withAlpha(0x241C1E, alpha * 0.82f));
		int filled = Math.round((innerRight - innerLeft) * clampProgress(progress));
		if (filled > 0) {
			context.method_25294(innerLeft, innerTop, innerLeft + filled, innerBottom, withAlpha(colorRgb, alpha));
		}
	}

	/**
	 * Only the width sets the stroke size: width × 0.13, rounded and limited to 3–6. A 40-pixel
	 * box gives outline radius 5, track radius 3 and fill radius 2, so each darker pass shows as
	 * an edge around the next.
	 */
	private static void drawCurved(class_332 context, HudElementDefinition.Bounds bounds, float progress, int colorRgb, float alpha, boolean flipped) {
		int minDimension = bounds.width();
		int outerRadius = class_3532.method_15340(Math.round(minDimension * 0.13f), 3, 6);
		int innerRadius = Math.max(1, outerRadius - 2);
		int fillRadius = Math.max(1, innerRadius - 1);
		drawCurveStroke(context, bounds, 0.0, 1.0, outerRadius, 0x050505, alpha, flipped);
		drawCurveStroke(context, bounds, 0.0, 1.0, innerRadius, 0x241C1E, alpha * 0.82f, flipped);
		float clamped = clampProgress(progress);
		if (clamped > 0.0f) {
			// The fill runs from 1 − progress to 1, and curveY puts 1 at the bottom, so the arc
			// fills upward from its lower end.
			drawCurveStroke(context, bounds, 1.0 - clamped, 1.0, fillRadius, colorRgb, alpha, flipped);
		}
	}

	/**
	 * Steps scale with the covered fraction, with at least 2. The full curve takes 48 steps,
	 * stamping 49 discs, and a quarter takes 12.
	 */
	private static void drawCurveStroke(class_332 context, HudElementDefinition.Bounds bounds, double from, double to, int radius, int colorRgb, float alpha, boolean flipped) {
		int steps = Math.max(2, Math.round(CURVE_SAMPLES * (float) Math.abs(to - from)));
		for (int index = 0; index <= steps; index++) {
			double progress = from + (to - from) * index / steps;
			int cx = curveX(bounds, progress, flipped);
			int cy = curveY(bounds, progress);
			drawDisc(context, cx, cy, radius, colorRgb, alpha);
		}
	}

	/**
	 * x bows by sin(π·t), so both ends sit at 12% of the width and the middle at 88%, bulging
	 * right; flipped mirrors this. In a 40-pixel box that is offset 5 at the ends and 34 in the
	 * middle.
	 */
	private static int curveX(HudElementDefinition.Bounds bounds, double progress, boolean flipped) {
		double clamped = class_3532.method_15350(progress, 0.0, 1.0);
		double bulge = Math.sin(Math.PI * clamped);
		double normalized = flipped ? 0.88 - 0.76 * bulge : 0.12 + 0.76 * bulge;
		return bounds.x() + (int) Math.round((bounds.width() - 1) * normalized);
	}

	/**
	 * Linear in t: 0 is the top row and 1 the bottom row.
	 */
	private static int curveY(HudElementDefinition.Bounds bounds, double progress) {
		double clamped = class_3532.method_15350(progress, 0.0, 1.0);
		return bounds.y() + (int) Math.round((bounds.height() - 1) * clamped);
	}

	/**
	 * Builds the disc from one-pixel rows of half width floor(√(r² − y²)); radius 3 gives rows 1,
	 * 5, 5, 7, 5, 5 and 1 pixels wide.
	 */
	private static void drawDisc(class_332 context, int cx, int cy, int radius, int colorRgb, float alpha) {
		for (int y = -radius; y <= radius; y++) {
			int halfWidth = (int) Math.floor(Math.sqrt(Math.max(0, radius * radius - y * y)));
			context.method_25294(cx - halfWidth, cy + y, cx + halfWidth + 1, cy + y + 1, withAlpha(colorRgb, alpha));
		}
	}

	/**
	 * Puts alpha in the top byte: alpha 0.82 gives round(209.1) = 209. Values outside 0–255 are
	 * limited to that range.
	 */
	private static int withAlpha(int rgb, float alpha) {
		return class_3532.method_15340(Math.round(alpha * 255.0f), 0, 255) << 24 | (rgb & 0xFFFFFF);
	}
}
