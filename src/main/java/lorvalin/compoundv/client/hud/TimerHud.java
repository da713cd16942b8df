/*
 * Draws a countdown timer centred and scaled inside a HUD element's bounds, either as a fixed
 * sample with an outline for the editor preview or as a live value. The live value comes from the
 * first source that still has time left: Sandevistan, then Harper (only while a power is copied),
 * then Shifter. Remaining ticks become hundredths of a second, which are formatted as minutes,
 * seconds and hundredths and drawn in white over a black one-pixel outline.
 */
package lorvalin.compoundv.client.hud;

import lorvalin.compoundv.client.harper.HarperClient;
import lorvalin.compoundv.client.shifter.ShifterClient;
import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class TimerHud {
    /**
     * Packed colour for the preview frame, passed to drawOutline only when preview is true.
     */
    private static final int PREVIEW_BORDER = 0x9060E8FF;
    /**
     * Inset kept on each side, so it is subtracted twice from both width and height before fitting
     * the text.
     */
    private static final float TEXT_PADDING = 6.0F;

    private TimerHud() {
    }

    /**
     * Uses a fixed sample string so the editor can size and show the element while no power is
     * running.
     */
    public static void renderPreview(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
        render(context, renderContext.client(), bounds, class_2561.method_43470("0:08.00"), true);
    }

    public static void renderRuntime(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
        class_310 client = renderContext.client();
        // Nothing is drawn without a local player or while the options flag field_1842 is set.
        if (client.field_1724 == null || client.field_1690.field_1842) {
            return;
        }

        // Each later source is consulted only when the earlier ones report zero or less, so the
        // first source with time left wins.
        double remainingTicks = SandevistanClient.localRemainingTicks(renderContext.tickDelta());
        if (remainingTicks <= 0.0D && HarperClient.copiedPower() != null) {
            // The partial tick is subtracted so the value moves smoothly between ticks, and it is
            // clamped so it never goes negative.
            remainingTicks = Math.max(0.0D, HarperClient.remainingTicks() - renderContext.tickDelta());
        }
        if (remainingTicks <= 0.0D) {
            remainingTicks = ShifterClient.timerRemainingTicks(renderContext.tickDelta());
        }
        // With every source empty the element draws nothing at all.
        if (remainingTicks <= 0.0D) {
            return;
        }

        // 20 ticks per second, so one tick is five hundredths of a second
        long hundredths = Math.max(0L, (long) Math.ceil(remainingTicks * 5.0D));
        // Ceil rounds up, so any time left shows as at least 0:00.01; for example 160.3 ticks
        // gives 801.5, rounded up to 802, which shows as 0:08.02.
        render(context, client, bounds, class_2561.method_43470(formatTime(hundredths)), false);
    }

    private static void render(class_332 context, class_310 client, HudElementDefinition.Bounds bounds, class_2561 timer, boolean preview) {
        if (preview) {
            HudElementRegistry.drawOutline(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(), PREVIEW_BORDER);
        }

        float textWidth = client.field_1772.method_27525(timer);
        float textHeight = 9.0F;
        float availableWidth = Math.max(1.0F, bounds.width() - TEXT_PADDING * 2.0F);
        float availableHeight = Math.max(1.0F, bounds.height() - TEXT_PADDING * 2.0F);
        // Example: bounds of 100 by 30 leave 88 by 18, and text 44 wide gives min(2, 2) = 2; the
        // 0.25 floor stops tiny bounds from shrinking the text away.
        float scale = Math.max(0.25F, Math.min(availableWidth / textWidth, availableHeight / textHeight));

        // The pose is pushed, moved to the centre and then scaled, so the text grows about the
        // centre; the pop restores the pose for later HUD drawing.
        context.method_51448().method_22903();
        context.method_51448().method_46416(bounds.x() + bounds.width() * 0.5F, bounds.y() + bounds.height() * 0.5F, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        // After the translation the origin is the centre, so half the text size is subtracted to
        // centre it.
        int x = Math.round(-textWidth * 0.5F);
        int y = Math.round(-textHeight * 0.5F);
        drawOutlinedText(context, client, timer, x, y);
        context.method_51448().method_22909();
    }

    private static void drawOutlinedText(class_332 context, class_310 client, class_2561 text, int x, int y) {
        // Four black copies shifted one pixel left, right, up and down form the outline, and the
        // white copy drawn last sits on top.
        for (int[] offset : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            context.method_51439(client.field_1772, text, x + offset[0], y + offset[1], 0xFF000000, false);
        }
        context.method_51439(client.field_1772, text, x, y, 0xFFFFFFFF, false);
    }

    /**
     * 6000 hundredths make a minute and minutes are not padded; for example 801 gives 0, 8 and 1,
     * formatted as "0:08.01". Locale.ROOT keeps the digits and separators independent of the
     * user's locale.
     */
    private static String formatTime(long hundredths) {
        long minutes = hundredths / 6000L;
        long seconds = (hundredths / 100L) % 60L;
        long fraction = hundredths % 100L;
        return String.format(Locale.ROOT, "%d:%02d.%02d", minutes, seconds, fraction);
    }
}
