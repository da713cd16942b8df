/*
 * Draws the current power's resource as a HUD bar and a text label, plus preview versions for
 * layout editing. At the end of each client tick, tick reads the live value and eases a shown
 * value toward it. It also keeps a lagging loss trail that holds the old level briefly after a
 * drop. The render methods read that shared static state through snapshot. rawSnapshot maps the
 * displayed power id to its resource source, colours and kind. Kind decides whether the bar is one
 * fill, three colour tiers, or split into segments.
 */
package lorvalin.compoundv.client.hud;

import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.butcher.ButcherClient;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.hughie.HughieClient;
import lorvalin.compoundv.client.intangibility.IntangibilityClient;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.kimiko.KimikoClient;
import lorvalin.compoundv.client.lamplighter.LamplighterResourceClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.malchemical.MalchemicalResourceClient;
import lorvalin.compoundv.client.naqib.NaqibClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.ohfather.OhFatherClient;
import lorvalin.compoundv.client.soldierboy.SoldierBoyClient;
import lorvalin.compoundv.client.speed.SuperSpeedClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.client.strength.QueenMaeveAbilityClient;
import lorvalin.compoundv.client.termite.TermiteClient;
import lorvalin.compoundv.client.translucent.TranslucentClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class ResourceHud {
    /**
     * Default layouts are stored as fractions of this reference size, so the same numbers place
     * the element on any screen.
     */
    private static final double REFERENCE_WIDTH = 640.0D;
    private static final double REFERENCE_HEIGHT = 360.0D;
    private static final int OUTLINE = 0xE8000000;
    private static final int TRACK = 0xD414171B;
    private static final int AQUA = 0xFF42CFFF;
    private static final int AQUA_HIGHLIGHT = 0xFFD4FBFF;
    private static final int BLOOD = 0xFF8D0F24;
    private static final int BLOOD_HIGHLIGHT = 0xFFE34B5F;
    private static final int HEAT = 0xFFFF8C1A;
    private static final int HEAT_HIGHLIGHT = 0xFFFFC35A;
    private static final int COOLING = 0xFF36B8E6;
    private static final int COOLING_HIGHLIGHT = 0xFFB7F5FF;
    private static final int PHASE = 0xFFB5E836;
    private static final int PHASE_HIGHLIGHT = 0xFFFFFFC7;
    private static final int TENDRIL = 0xFF7A3F22;
    private static final int TENDRIL_HIGHLIGHT = 0xFFC07A45;
    private static final int LOVE_SAUSAGE = 0xFFBE967D;
    private static final int LOVE_SAUSAGE_HIGHLIGHT = 0xFFDCC0A8;
    private static final int STARLIGHT_YELLOW = 0xFFFFD34D;
    private static final int STARLIGHT_AQUA = 0xFF45E5FF;
    private static final int STARLIGHT_LIME = 0xFF92FF58;
    private static final int MALCHEMICAL_GREEN = 0xFF38C94B;
    private static final int MALCHEMICAL_GREEN_HIGHLIGHT = 0xFFC1FF9A;
    /**
     * Ticks the loss trail holds still after a drop before it starts to follow the displayed fill
     * down.
     */
    private static final int LOSS_TRAIL_DELAY_TICKS = 8;
    /**
     * Share of the remaining gap the trail closes each tick, about 0.295.
     */
    private static final double LOSS_TRAIL_FOLLOW = 1.0D - Math.exp(-0.35D);
    /**
     * Power whose value the smoothing state below belongs to; a change resets all of it.
     */
    private static class_2960 displayedPower;
    /**
     * Eased value that the fill is drawn from.
     */
    private static double displayedValue = 100.0D;
    /**
     * Lagging value drawn behind the fill after a loss; tick keeps it at or above displayedValue.
     */
    private static double lossTrailValue = 100.0D;
    /**
     * Raw value from the previous tick, used to tell a loss from a gain.
     */
    private static double previousTargetValue = 100.0D;
    private static int lossTrailDelayTicks;

    private ResourceHud() {
    }

    /**
     * Must be called once; tick is what keeps the smoothing fields moving, and without it the bars
     * stay at their reset values.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ResourceHud::tick);
    }

    /**
     * A 13x120 box at (5,121) on the 640x360 reference, stored as fractions, for example 5/640 ≈
     * 0.0078 for x.
     */
    public static HudElementLayout defaultBarLayout(boolean visible, boolean locked) {
        return new HudElementLayout(5.0D / REFERENCE_WIDTH, 121.0D / REFERENCE_HEIGHT,
            13.0D / REFERENCE_WIDTH, 120.0D / REFERENCE_HEIGHT, visible, locked, ChargeProgressMode.CURVED,
            ResourceBarMode.VERTICAL, ResourceTextMode.NAME_AND_VALUE, AbilityHudMode.COOLDOWN_CONTROLS);
    }

    public static HudElementLayout defaultTextLayout(boolean visible, boolean locked) {
        return new HudElementLayout(4.0D / REFERENCE_WIDTH, 104.0D / REFERENCE_HEIGHT, 87.0D / REFERENCE_WIDTH,
            16.0D / REFERENCE_HEIGHT, visible, locked, ChargeProgressMode.CURVED, ResourceBarMode.HORIZONTAL,
            ResourceTextMode.NAME_AND_VALUE, AbilityHudMode.COOLDOWN_CONTROLS);
    }

    /**
     * Swaps width and height around the same centre, so the box turns in place. With x=0.1,
     * w=0.02, y=0.3 and h=0.2, the centre is (0.11, 0.4). The result is x=0.01, y=0.39, w=0.2 and
     * h=0.02.
     */
    public static HudElementLayout switchBarMode(HudElementLayout layout) {
        double centerX = layout.x() + layout.width() * 0.5D;
        double centerY = layout.y() + layout.height() * 0.5D;
        ResourceBarMode next = layout.resourceBarMode() == ResourceBarMode.VERTICAL
            ? ResourceBarMode.HORIZONTAL
            : ResourceBarMode.VERTICAL;
        double newWidth = layout.height();
        double newHeight = layout.width();
        return layout.withBounds(centerX - newWidth * 0.5D, centerY - newHeight * 0.5D, newWidth, newHeight)
            .withResourceBarMode(next);
    }

    /**
     * Shows a fixed 78/100 fill with the trail at 88, so both layers are visible while editing.
     */
    public static void renderBarPreview(class_332 context, HudElementDefinition.RenderContext renderContext,
                                        HudElementDefinition.Bounds bounds) {
        Snapshot preview = new Snapshot(true, 78.0D, 100.0D, resourceName("energy"), Kind.GENERIC,
            AQUA, AQUA_HIGHLIGHT, true);
        renderBar(context, bounds, preview, renderContext.layout().resourceBarMode(), 88.0D);
    }

    public static void renderTextPreview(class_332 context, HudElementDefinition.RenderContext renderContext,
                                         HudElementDefinition.Bounds bounds) {
        Snapshot preview = new Snapshot(true, 78.0D, 100.0D, resourceName("energy"), Kind.GENERIC,
            AQUA, AQUA_HIGHLIGHT, true);
        renderText(context, bounds, preview, renderContext.layout().resourceTextMode(), renderContext.client());
    }

    /**
     * The trail value is held between the eased current and the maximum before drawing, so it
     * never shows below the fill.
     */
    public static void renderBarRuntime(class_332 context, HudElementDefinition.RenderContext renderContext,
                                        HudElementDefinition.Bounds bounds) {
        Snapshot snapshot = snapshot();
        if (snapshot.active()) {
            renderBar(context, bounds, snapshot, renderContext.layout().resourceBarMode(),
                class_3532.method_15350(lossTrailValue, snapshot.current(), snapshot.maximum()));
        }
    }

    public static void renderTextRuntime(class_332 context, HudElementDefinition.RenderContext renderContext,
                                         HudElementDefinition.Bounds bounds) {
        Snapshot snapshot = snapshot();
        if (snapshot.active()) {
            renderText(context, bounds, snapshot, renderContext.layout().resourceTextMode(), renderContext.client());
        }
    }

    /**
     * Power change or null: every value snaps to the new raw level and returns, so a new bar never
     * animates from the old power's numbers. Example drop from 100 to 60: displayed becomes
     * 100+(60-100)*0.28=88.8, and the trail stays at 100 with an 8-tick hold. After the hold, the
     * trail closes about 29.5% of its gap to the displayed value each tick.
     */
    private static void tick(class_310 client) {
        Snapshot raw = rawSnapshot();
        class_2960 power = CompoundControlsData.displayedPowerId();
        if (power == null || !power.equals(displayedPower)) {
            displayedPower = power;
            displayedValue = raw.current();
            lossTrailValue = raw.current();
            previousTargetValue = raw.current();
            lossTrailDelayTicks = 0;
            return;
        }

        // The 0.001 margin keeps tiny floating changes from counting as a loss or a gain.
        boolean lostResource = raw.current() < previousTargetValue - 0.001D;
        boolean gainedResource = raw.current() > previousTargetValue + 0.001D;
        displayedValue += (raw.current() - displayedValue) * 0.28D;
        // Snaps once within 0.01, so easing ends instead of nearing the target forever.
        if (Math.abs(raw.current() - displayedValue) < 0.01D) {
            displayedValue = raw.current();
        }

        if (lostResource) {
            // Takes the highest of the old trail, the last raw value and the displayed fill.
            // Repeated losses during a hold therefore keep the trail at the top of the whole drop.
            lossTrailValue = Math.max(lossTrailValue, Math.max(previousTargetValue, displayedValue));
            lossTrailDelayTicks = LOSS_TRAIL_DELAY_TICKS;
        } else if (gainedResource) {
            // A gain drops the trail straight back to the displayed fill.
            lossTrailValue = displayedValue;
            lossTrailDelayTicks = 0;
        } else if (lossTrailDelayTicks > 0) {
            // Only after the hold runs out does the trail start to follow.
            lossTrailDelayTicks--;
        } else {
            lossTrailValue += (displayedValue - lossTrailValue) * LOSS_TRAIL_FOLLOW;
            if (Math.abs(displayedValue - lossTrailValue) < 0.01D) {
                lossTrailValue = displayedValue;
            }
        }
        // The trail is never drawn below the fill, whichever branch ran.
        lossTrailValue = Math.max(displayedValue, lossTrailValue);
        previousTargetValue = raw.current();
    }

    /**
     * Same source data as rawSnapshot, but the current value is swapped for the eased one and held
     * within zero and the maximum.
     */
    private static Snapshot snapshot() {
        Snapshot raw = rawSnapshot();
        return raw.withCurrent(class_3532.method_15350(displayedValue, 0.0D, Math.max(0.0D, raw.maximum())));
    }

    private static Snapshot rawSnapshot() {
        class_2960 id = CompoundControlsData.displayedPowerId();
        if (id == null) {
            return Snapshot.hidden();
        }
        // Dispatches on the id's path string. Several ids can share one source, and some sources
        // use a fixed maximum of 100.
        return switch (id.method_12832()) {
            case "blood_manipulation" -> resource(BloodManipulationClient.resourceValue(),
                BloodManipulationClient.resourceMaximum(), resourceName("blood"), Kind.GENERIC, BLOOD,
                BLOOD_HIGHLIGHT);
            case "granite_blast" -> resource(GraniteBlastClient.resourceHeat(), 100.0D,
                resourceName("heat"), Kind.GENERIC, GraniteBlastClient.resourceCooling() ? COOLING : HEAT,
                GraniteBlastClient.resourceCooling() ? COOLING_HIGHLIGHT : HEAT_HIGHLIGHT);
            case "kimiko" -> resource(KimikoClient.resourceEnergy(), KimikoClient.resourceMaximum(),
                resourceName("energy"), Kind.GENERIC, AQUA, AQUA_HIGHLIGHT);
            case "soldier_boy", "bombsight" -> resource(SoldierBoyClient.resourceEnergy(),
                SoldierBoyClient.resourceMaximum(), resourceName("energy"), Kind.GENERIC, AQUA, AQUA_HIGHLIGHT);
            case "naqib", "golden_boy" -> resource(NaqibClient.resourceEnergy(), NaqibClient.resourceMaximum(),
                resourceName("energy"), Kind.GENERIC, 0xFFFF7A21, 0xFFFFD08A);
            case "starlight" -> resource(StarlightClient.resourceEnergy(), StarlightClient.resourceMaximum(),
                resourceName("energy"), Kind.STARLIGHT, STARLIGHT_YELLOW, 0xFFFFFFB7);
            case "butcher" -> resource(ButcherClient.resourceTendrils(), ButcherClient.resourceMaximum(),
                resourceName("tentacles"), Kind.TENTACLES, TENDRIL, TENDRIL_HIGHLIGHT);
            // Caps the maximum at 1 before resource raises it to at least 1. The maximum is
            // therefore exactly 1, giving a single segment with no separators.
            case "love_sausage" -> resource(ButcherClient.resourceTendrils(),
                Math.min(1, ButcherClient.resourceMaximum()), resourceName("tentacles"), Kind.TENTACLES,
                LOVE_SAUSAGE, LOVE_SAUSAGE_HIGHLIGHT);
            case "homelander", "heat_vision", "sixseven" -> resource(LaserVisionClient.resourceEnergy(), 100.0D,
                resourceName("energy"), Kind.GENERIC, AQUA, AQUA_HIGHLIGHT);
            case "stormfront" -> resource(StormfrontClient.resourceEnergy(), 100.0D, resourceName("energy"),
                Kind.GENERIC, AQUA, AQUA_HIGHLIGHT);
            case "jetstreak" -> resource(JetstreakClient.resourceEnergy(), JetstreakClient.resourceMaximum(),
                resourceName("energy"), Kind.GENERIC, AQUA, AQUA_HIGHLIGHT);
            case "a_train" -> resource(SuperSpeedClient.resourceEnergy(), SuperSpeedClient.resourceMaximum(),
                resourceName("stamina"), Kind.GENERIC, 0xFFFFB02E, 0xFFFFE2A3);
            case "translucent" -> resource(TranslucentClient.resourceEnergy(), TranslucentClient.resourceMaximum(),
                resourceName("energy"), Kind.GENERIC, 0xFF7EDDE8, 0xFFFFFFFF);
            case "oh_father" -> resource(OhFatherClient.resourceEnergy(), 100.0D, resourceName("energy"),
                Kind.GENERIC, OhFatherClient.isDepleted() ? 0xFF888888 : 0xFF24D7E6,
                OhFatherClient.isDepleted() ? 0xFFAAAAAA : 0xFFC3FBFF);
            case "necromancer" -> resource(NecromancerClient.resourceEnergy(), NecromancerClient.resourceMaximum(),
                resourceName("energy"), Kind.GENERIC, 0xFF1FBFAE, 0xFFB8FFF8);
            case "hughie" -> resource(HughieClient.resourceEnergy(), HughieClient.resourceMaximum(),
                resourceName("energy"), Kind.GENERIC, AQUA, AQUA_HIGHLIGHT);
            case "intangibility" -> resource(IntangibilityClient.resourceEnergy(),
                IntangibilityClient.resourceMaximum(), resourceName("energy"), Kind.GENERIC, PHASE,
                PHASE_HIGHLIGHT);
            case "malchemical" -> resource(MalchemicalResourceClient.resourceEnergy(),
                MalchemicalResourceClient.resourceMaximum(), resourceName("energy"), Kind.GENERIC,
                MalchemicalResourceClient.isDepleted() ? 0xFF667066 : MALCHEMICAL_GREEN,
                MalchemicalResourceClient.isDepleted() ? 0xFFB8C2B8 : MALCHEMICAL_GREEN_HIGHLIGHT);
            case "lamplighter" -> resource(LamplighterResourceClient.resourceEnergy(),
                LamplighterResourceClient.resourceMaximum(), resourceName("energy"), Kind.GENERIC, AQUA,
                AQUA_HIGHLIGHT);
            case "termite", "little_cricket" -> resource(TermiteClient.resourceEnergy(),
                TermiteClient.resourceMaximum(), resourceName("energy"), Kind.GENERIC, AQUA, AQUA_HIGHLIGHT);
            case "queen_maeve" -> resource(QueenMaeveAbilityClient.resourceEnergy(),
                QueenMaeveAbilityClient.resourceMaximum(), resourceName("energy"), Kind.GENERIC, AQUA,
                AQUA_HIGHLIGHT);
            // Unrecognised powers still show a full bar, with "N/A" as text because realResource
            // is false.
            default -> new Snapshot(true, 1.0D, 1.0D, "N/A", Kind.GENERIC, AQUA, AQUA_HIGHLIGHT, false);
        };
    }

    private static String resourceName(String id) {
        return class_1074.method_4662("hud.compoundv.resource." + id);
    }

    /**
     * The maximum is floored at 1 to avoid division by zero. The current value is then held within
     * 0 and that maximum, so 150 of 100 draws as full.
     */
    private static Snapshot resource(double current, double maximum, String name, Kind kind, int fill, int highlight) {
        double safeMaximum = Math.max(1.0D, maximum);
        return new Snapshot(true, class_3532.method_15350(current, 0.0D, safeMaximum), safeMaximum, name, kind, fill,
            highlight, true);
    }

    private static void renderBar(class_332 context, HudElementDefinition.Bounds bounds, Snapshot snapshot,
                                  ResourceBarMode mode, double trailValue) {
        // A one-pixel outline on each side needs at least 3 pixels to leave any room for the
        // track.
        if (bounds.width() < 3 || bounds.height() < 3) {
            return;
        }
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), OUTLINE);
        int x = bounds.x() + 1;
        int y = bounds.y() + 1;
        int width = Math.max(1, bounds.width() - 2);
        int height = Math.max(1, bounds.height() - 2);
        context.method_25294(x, y, x + width, y + height, TRACK);

        // The trail is drawn first in a lighter colour, and the fill drawn over it hides the lower
        // part. Only the band between the fill and the trail stays visible.
        Snapshot trail = snapshot.withCurrent(class_3532.method_15350(trailValue, snapshot.current(), snapshot.maximum()));
        if (snapshot.kind() == Kind.STARLIGHT) {
            if (trail.current() > snapshot.current() + 0.001D) {
                renderStarlight(context, x, y, width, height, trail, mode, true);
            }
            renderStarlight(context, x, y, width, height, snapshot, mode, false);
        } else {
            if (trail.current() > snapshot.current() + 0.001D) {
                renderSingleFill(context, x, y, width, height, trail.fraction(), snapshot.highlight(),
                    brighten(snapshot.highlight()), mode);
            }
            renderSingleFill(context, x, y, width, height, snapshot.fraction(), snapshot.fill(),
                snapshot.highlight(), mode);
            // Tentacle bars get one segment per unit of the rounded maximum; a maximum of 4 gives
            // 3 separator lines.
            int segments = snapshot.kind() == Kind.TENTACLES ? Math.max(1, (int) Math.round(snapshot.maximum())) : 1;
            if (segments > 1) {
                drawSeparators(context, x, y, width, height, segments, mode);
            }
        }
    }

    private static void renderSingleFill(class_332 context, int x, int y, int width, int height, double fraction,
                                         int fill, int highlight, ResourceBarMode mode) {
        if (mode == ResourceBarMode.VERTICAL) {
            // Vertical fills grow up from the bottom edge; a 1-pixel highlight line marks the top
            // of the fill.
            int amount = (int) Math.round(height * fraction);
            if (amount > 0) {
                int top = y + height - amount;
                context.method_25294(x, top, x + width, y + height, fill);
                context.method_25294(x, top, x + width, Math.min(y + height, top + 1), highlight);
            }
        } else {
            // Horizontal fills grow from the left, with the highlight along the top row.
            int amount = (int) Math.round(width * fraction);
            if (amount > 0) {
                context.method_25294(x, y, x + amount, y + height, fill);
                context.method_25294(x, y, x + amount, Math.min(y + height, y + 1), highlight);
            }
        }
    }

    private static void renderStarlight(class_332 context, int x, int y, int width, int height, Snapshot snapshot,
                                        ResourceBarMode mode, boolean trail) {
        // One tier per 100 of maximum, from 1 to 3. With maximum 250 the tiers hold 100, 100 and
        // 50. A current of 130 gives fractions 1, 0.3 and 0, since (130-200)/50 is held at 0.
        int segments = class_3532.method_15340((int) Math.ceil(snapshot.maximum() / 100.0D), 1, 3);
        int[] colors = new int[]{STARLIGHT_YELLOW, STARLIGHT_AQUA, STARLIGHT_LIME};
        for (int segment = 0; segment < segments; segment++) {
            double capacity = Math.min(100.0D, snapshot.maximum() - segment * 100.0D);
            double fraction = class_3532.method_15350((snapshot.current() - segment * 100.0D) / Math.max(1.0D, capacity), 0.0D, 1.0D);
            int color = trail ? brighten(colors[segment]) : colors[segment];
            if (mode == ResourceBarMode.VERTICAL) {
                // Integer division spreads the leftover pixels, and tier 0 sits at the bottom.
                // With height 118 and 3 tiers, the edges are 0, 39, 78 and 118.
                int start = height * segment / segments;
                int end = height * (segment + 1) / segments;
                int segmentHeight = end - start;
                int segmentY = y + height - end;
                renderSingleFill(context, x, segmentY, width, segmentHeight, fraction, color, brighten(color), mode);
            } else {
                int start = width * segment / segments;
                int end = width * (segment + 1) / segments;
                renderSingleFill(context, x + start, y, end - start, height, fraction, color, brighten(color), mode);
            }
        }
        if (segments > 1) {
            drawSeparators(context, x, y, width, height, segments, mode);
        }
    }

    private static void drawSeparators(class_332 context, int x, int y, int width, int height, int segments,
                                       ResourceBarMode mode) {
        // Uses the same integer boundaries as the segment edges, so each line falls exactly
        // between two segments.
        for (int i = 1; i < segments; i++) {
            if (mode == ResourceBarMode.VERTICAL) {
                int line = y + height - (height * i / segments);
                context.method_25294(x, line, x + width, line + 1, 0xD9000000);
            } else {
                int line = x + (width * i / segments);
                context.method_25294(line, y, line + 1, y + height, 0xD9000000);
            }
        }
    }

    private static void renderText(class_332 context, HudElementDefinition.Bounds bounds, Snapshot snapshot,
                                   ResourceTextMode mode, class_310 client) {
        // Values are rounded for display, so 77.6/100 shows as 78/100.
        String value = snapshot.realResource()
            ? Math.round(snapshot.current()) + "/" + Math.round(snapshot.maximum())
            : "N/A";
        String label = mode == ResourceTextMode.VALUE_ONLY || !snapshot.realResource()
            ? value
            : snapshot.name() + " " + value;
        class_2561 text = class_2561.method_43470(label);
        int naturalWidth = Math.max(1, client.field_1772.method_27525(text));
        // Scales to fit both the box width and a 9-pixel line height, then keeps the scale between
        // 0.5 and 4. With a 60-pixel label in an 87x16 box, the scale is min(1.45, 1.78) = 1.45.
        float scale = Math.min((float) bounds.width() / naturalWidth, bounds.height() / 9.0F);
        scale = class_3532.method_15363(scale, 0.5F, 4.0F);
        float drawWidth = naturalWidth * scale;
        float drawHeight = 9.0F * scale;
        // The transform is pushed, moved to centre the scaled text, scaled, and popped after
        // drawing, so later drawing is not affected.
        context.method_51448().method_22903();
        context.method_51448().method_46416(bounds.x() + (bounds.width() - drawWidth) * 0.5F,
            bounds.y() + (bounds.height() - drawHeight) * 0.5F, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_27535(client.field_1772, text, 0, 0, snapshot.highlight());
        context.method_51448().method_22909();
    }

    /**
     * Adds 65 to each colour channel, capped at 255, and forces full opacity. A channel of 200
     * becomes 255, and 50 becomes 115.
     */
    private static int brighten(int color) {
        int r = Math.min(255, ((color >> 16) & 0xFF) + 65);
        int g = Math.min(255, ((color >> 8) & 0xFF) + 65);
        int b = Math.min(255, (color & 0xFF) + 65);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int[] screenSize() {
        class_310 client = class_310.method_1551();
        return new int[]{
            client == null || client.method_22683() == null ? 960 : Math.max(1, client.method_22683().method_4486()),
            client == null || client.method_22683() == null ? 540 : Math.max(1, client.method_22683().method_4502())
        };
    }

    @Environment(EnvType.CLIENT)
    private enum Kind {
        GENERIC,
        STARLIGHT,
        TENTACLES
    }

    @Environment(EnvType.CLIENT)
    private record Snapshot(boolean active, double current, double maximum, String name, Kind kind, int fill,
                            int highlight, boolean realResource) {
        static Snapshot hidden() {
            return new Snapshot(false, 0.0D, 1.0D, "", Kind.GENERIC, AQUA, AQUA_HIGHLIGHT, false);
        }

        /**
         * The maximum is floored at 1 to match resource, so the fraction always stays between 0
         * and 1.
         */
        double fraction() {
            return class_3532.method_15350(current / Math.max(1.0D, maximum), 0.0D, 1.0D);
        }

        Snapshot withCurrent(double value) {
            return new Snapshot(active, value, maximum, name, kind, fill, highlight, realResource);
        }
    }
}
