package lorvalin.compoundv.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * One movable HUD element: its id and name, its default layout as fractions of the screen, and
 * the renderers for the editor preview and the in-game HUD.
 */
@Environment(EnvType.CLIENT)
public record HudElementDefinition(
		class_2960 id,
		class_2561 displayName,
		double defaultX,
		double defaultY,
		double defaultWidth,
		double defaultHeight,
		boolean defaultVisible,
		boolean defaultLocked,
		Renderer previewRenderer,
		Renderer runtimeRenderer
) {
	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Renderer {
		void render(class_332 context, RenderContext renderContext, Bounds bounds);
	}

	/**
	 * The editor passes preview = true and whether the element is selected; the in-game HUD passes
	 * false for both.
	 */
	@Environment(EnvType.CLIENT)
	public record RenderContext(class_310 client, float tickDelta, boolean preview, boolean selected,
								HudElementLayout layout) {
	}

	/**
	 * A pixel rectangle; right and bottom are exclusive.
	 */
	@Environment(EnvType.CLIENT)
	public record Bounds(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}

		/**
		 * Rectangles that only touch along an edge do not intersect.
		 */
		public boolean intersects(Bounds other) {
			return x < other.right() && other.x() < right() && y < other.bottom() && other.y() < bottom();
		}

		public boolean contains(double pointX, double pointY) {
			return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
		}
	}
}
