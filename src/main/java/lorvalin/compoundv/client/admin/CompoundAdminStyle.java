/*
 * Colour constants for the admin screens, passed as the colour arguments of the fill, outline and
 * text calls in CompoundAdminRender. The row, badge and text values each come in normal, selected
 * or disabled variants, which listRow picks between by row state. The header and footer use CREAM
 * fills with CREAM_DARK text.
 */
package lorvalin.compoundv.client.admin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CompoundAdminStyle {
    public static final int SURFACE = 0xDB080B0C;
    public static final int PANEL = 0xD9141819;
    public static final int ROW = 0xD91A1E1F;
    public static final int ROW_SELECTED = 0xF02A2E2F;
    public static final int ROW_DISABLED = 0xE00C0D0E;
    public static final int TEXT_DISABLED = 0xFF707070;
    public static final int BADGE_DISABLED = 0xFF252525;
    public static final int BORDER = 0xFF555958;
    public static final int DIVIDER = 0xFF383C3B;
    public static final int CREAM = 0xFFF1E8CA;
    public static final int CREAM_DARK = 0xFF27251F;
    public static final int TEXT = 0xFFF4F1E8;
    public static final int MUTED = 0xFFB7B1A3;
    public static final int BADGE = 0xFF454948;
    public static final int V = 0xFF22C9CB;
    public static final int TOXICITY = 0xFFD53D55;
    public static final int TRACK = 0xFF202424;
    public static final int WARNING = 0xFFE0B86A;

    private CompoundAdminStyle() {
    }
}
