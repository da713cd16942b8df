/*
 * Draws a radial selection wheel from raw geometry: callers size it with innerRadius and
 * outerRadius, lay out each wedge with wedgeStartAngle and wedgeEndAngle, map the mouse to a wedge
 * with selectedIndex, then call drawWedge per wedge and drawPointer. Wedge 0 is centred straight
 * up (-90 degrees, since screen y grows downward) and later indices go clockwise. Each shape is a
 * separate tessellator batch of strips, quads or triangles, transformed by the current pose, with
 * blending on and culling off while geometry is drawn.
 */
package lorvalin.compoundv.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class TotkRadialWheelRenderer {
	/**
	 * ARGB colours, alpha in the top byte, unpacked by the draw helpers.
	 */
	private static final int TILE_FILL = 0xD51A2023;
	private static final int SELECTED_FILL = 0xE12A3236;
	private static final int TILE_EDGE = 0xB86F797B;
	private static final int SELECTED_EDGE = 0xFFF8FBFA;
	/**
	 * Trimmed from both ends of every wedge, so neighbouring tiles are 6 degrees apart.
	 */
	private static final double GAP_DEGREES = 3.0D;
	/**
	 * Pixels the selected tile is pushed outward along its middle angle.
	 */
	private static final double SELECTED_OFFSET = 6.0D;
	/**
	 * Within this distance of the centre the pointer becomes a dot and ring instead of an arrow.
	 */
	private static final double POINTER_DEAD_ZONE = 12.0D;
	private static final int POINTER_COLOR = 0xFFF4D778;
	private static final int POINTER_INNER = 0xE8181D1F;
	/**
	 * Segments per arc; each arc emits ARC_STEPS + 1 vertex pairs.
	 */
	private static final int ARC_STEPS = 32;

	private TotkRadialWheelRenderer() {
	}

	/**
	 * Counts below 3 are treated as 3; e.g. 8 elements give 12 + 24 = 36.
	 */
	public static double innerRadius(int elementCount) {
		return 12.0D + Math.max(3, elementCount) * 3.0D;
	}

	/**
	 * Same floor of 3; e.g. 8 elements give 51 + 72 = 123.
	 */
	public static double outerRadius(int elementCount) {
		return 51.0D + Math.max(3, elementCount) * 9.0D;
	}

	/**
	 * Expects a positive count. Offsets by half a wedge so wedge 0 is centred on -90: with 4
	 * elements wedge 0 spans -135 to -45 and wedge 1 spans -45 to 45.
	 */
	public static double wedgeStartAngle(int index, int elementCount) {
		return -90.0D - 180.0D / elementCount + index * 360.0D / elementCount;
	}

	public static double wedgeEndAngle(int index, int elementCount) {
		return wedgeStartAngle(index, elementCount) + 360.0D / elementCount;
	}

	/**
	 * Inverts wedgeStartAngle: adds the same half-wedge offset plus 360, wraps into 0..360 and
	 * divides by the wedge size. E.g. 4 elements, mouse right of centre: angle 0, (0 + 90 + 45 +
	 * 360) % 360 = 135, 135 / 90 = wedge 1; mouse left gives 675 % 360 = 315, wedge 3. The min
	 * keeps a rounded result from reaching elementCount. There is no dead zone here.
	 */
	public static int selectedIndex(double mouseX, double mouseY, double cx, double cy, int elementCount) {
		double angle = Math.toDegrees(Math.atan2(mouseY - cy, mouseX - cx));
		double normalized = (angle + 90.0D + (180.0D / elementCount) + 360.0D) % 360.0D;
		return Math.min(elementCount - 1, (int) (normalized / (360.0D / elementCount)));
	}

	/**
	 * Draws one tile: fill, outer and inner rims, then the two straight sides, all around a centre
	 * shifted outward when selected, followed by the label.
	 */
	public static void drawWedge(class_332 context, class_327 textRenderer, int cx, int cy, double startAngle, double endAngle, int elementCount, boolean selected, class_2561 label, class_2561 detail) {
		double innerRadius = innerRadius(elementCount);
		double outerRadius = outerRadius(elementCount);
		double middleAngle = (startAngle + endAngle) * 0.5D;
		double middleRadians = Math.toRadians(middleAngle);
		double offset = selected ? SELECTED_OFFSET : 0.0D;
		// E.g. a wedge centred at -90 has cos 0 and sin -1, so a selected tile moves 6 pixels up.
		float tileCx = (float) (cx + Math.cos(middleRadians) * offset);
		float tileCy = (float) (cy + Math.sin(middleRadians) * offset);
		// The drawn arc is 6 degrees narrower than the span selectedIndex tests against.
		double start = startAngle + GAP_DEGREES;
		double end = endAngle - GAP_DEGREES;
		int edge = selected ? SELECTED_EDGE : TILE_EDGE;
		float edgeWidth = selected ? 2.2F : 1.0F;
		// Using the current pose makes the geometry follow any translate or scale already on the
		// matrix stack.
		Matrix4f matrix = context.method_51448().method_23760().method_23761();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(class_757::method_34540);
		// Lets triangles show whichever way their vertices wind; culling is restored before the
		// text.
		RenderSystem.disableCull();
		drawArcStrip(matrix, tileCx, tileCy, innerRadius, outerRadius, start, end, selected ? SELECTED_FILL : TILE_FILL);
		// Rims lie inside the outer radius and outside the inner one, so edges never enlarge the
		// tile's footprint.
		drawArcStrip(matrix, tileCx, tileCy, outerRadius - edgeWidth, outerRadius, start, end, edge);
		drawArcStrip(matrix, tileCx, tileCy, innerRadius, innerRadius + edgeWidth, start, end, edge);
		// Sides lie on the gap-trimmed angles, half their width on each side.
		drawRadialEdge(matrix, tileCx, tileCy, innerRadius, outerRadius, start, edgeWidth, edge);
		drawRadialEdge(matrix, tileCx, tileCy, innerRadius, outerRadius, end, edgeWidth, edge);
		RenderSystem.enableCull();
		// Measured from the shifted centre, so the text moves with a selected tile.
		double contentRadius = (innerRadius + outerRadius) * 0.5D;
		int contentX = (int) Math.round(tileCx + Math.cos(middleRadians) * contentRadius);
		int contentY = (int) Math.round(tileCy + Math.sin(middleRadians) * contentRadius);
		drawContent(context, textRenderer, contentX, contentY, selected, label, detail);
	}

	/**
	 * Draws a ring and dot inside the dead zone, otherwise a line and arrowhead pointing at the
	 * mouse.
	 */
	public static void drawPointer(class_332 context, int cx, int cy, int mouseX, int mouseY, int elementCount) {
		double dx = mouseX - cx;
		double dy = mouseY - cy;
		double mouseDistance = Math.sqrt(dx * dx + dy * dy);
		Matrix4f matrix = context.method_51448().method_23760().method_23761();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(class_757::method_34540);
		RenderSystem.disableCull();
		if (mouseDistance <= POINTER_DEAD_ZONE) {
			drawArcStrip(matrix, cx, cy, 5.2D, 7.8D, 0.0D, 360.0D, POINTER_COLOR);
			drawArcStrip(matrix, cx, cy, 0.0D, 3.2D, 0.0D, 360.0D, POINTER_COLOR);
			RenderSystem.enableCull();
			return;
		}
		// mouseDistance is over 12 here, so this unit vector never divides by zero.
		double nx = dx / mouseDistance;
		double ny = dy / mouseDistance;
		double pointerLimit = (innerRadius(elementCount) + outerRadius(elementCount)) * 0.5D;
		// Tip is held between 18 and the wedges' mid radius; e.g. 8 elements give a limit of (36 +
		// 123) / 2 = 79.5, so a mouse 15 away puts the tip at 18 and one 200 away at 79.5.
		double tipDistance = Math.min(pointerLimit, Math.max(18.0D, mouseDistance));
		double baseDistance = tipDistance - 10.0D;
		double lineStart = 4.0D;
		// The max stops the line reversing; a tip at 18 gives base 8 and a line from 4 to 7.
		double lineEnd = Math.max(lineStart, baseDistance - 1.0D);
		drawLine(matrix, (float) (cx + nx * lineStart), (float) (cy + ny * lineStart), (float) (cx + nx * lineEnd), (float) (cy + ny * lineEnd), 1.5F, POINTER_COLOR);
		drawArcStrip(matrix, cx, cy, 0.0D, 2.3D, 0.0D, 360.0D, POINTER_COLOR);
		// (-ny, nx) is the direction turned 90 degrees, used for the arrowhead's 5.2 half-width.
		double sideX = -ny;
		double sideY = nx;
		float tipX = (float) (cx + nx * tipDistance);
		float tipY = (float) (cy + ny * tipDistance);
		float leftX = (float) (cx + nx * baseDistance + sideX * 5.2D);
		float leftY = (float) (cy + ny * baseDistance + sideY * 5.2D);
		float rightX = (float) (cx + nx * baseDistance - sideX * 5.2D);
		float rightY = (float) (cy + ny * baseDistance - sideY * 5.2D);
		drawTriangle(matrix, tipX, tipY, leftX, leftY, rightX, rightY, POINTER_COLOR);
		// A smaller dark triangle, inset 2.2 along the axis with half-width 2.4, is drawn over the
		// outer one so the arrowhead shows as an outline.
		double innerTipDistance = tipDistance - 2.2D;
		double innerBaseDistance = baseDistance + 2.2D;
		drawTriangle(matrix,
			(float) (cx + nx * innerTipDistance),
			(float) (cy + ny * innerTipDistance),
			(float) (cx + nx * innerBaseDistance + sideX * 2.4D),
			(float) (cy + ny * innerBaseDistance + sideY * 2.4D),
			(float) (cx + nx * innerBaseDistance - sideX * 2.4D),
			(float) (cy + ny * innerBaseDistance - sideY * 2.4D),
			POINTER_INNER
		);
		RenderSystem.enableCull();
	}

	/**
	 * Pushes the pose and moves it 125 in z so the centred text draws in front of the tiles, then
	 * pops it to leave the caller's matrix unchanged. With a detail line the label goes to y - 9
	 * and the detail to y + 3, otherwise the label alone sits at y - 4.
	 */
	private static void drawContent(class_332 context, class_327 textRenderer, int x, int y, boolean selected, class_2561 label, class_2561 detail) {
		int color = selected ? 0xFFFFFFFF : 0xFFD5D9D7;
		context.method_51448().method_22903();
		context.method_51448().method_46416(0.0F, 0.0F, 125.0F);
		context.method_27534(textRenderer, label, x, detail == null ? y - 4 : y - 9, color);
		if (detail != null) {
			context.method_27534(textRenderer, detail, x, y + 3, selected ? 0xFFFFFFFF : 0xFF9FA8A6);
		}
		context.method_51448().method_22909();
	}

	/**
	 * Builds a band as a strip alternating outer and inner points; an inner radius of 0 collapses
	 * the inner points to the centre, giving the filled discs drawPointer uses.
	 */
	private static void drawArcStrip(Matrix4f matrix, float cx, float cy, double innerRadius, double outerRadius, double startAngle, double endAngle, int color) {
		class_289 tessellator = class_289.method_1348();
		class_287 buffer = tessellator.method_1349();
		float red = ((color >> 16) & 0xFF) / 255.0F;
		float green = ((color >> 8) & 0xFF) / 255.0F;
		float blue = (color & 0xFF) / 255.0F;
		// The unsigned shift keeps alpha positive; a signed shift would make colours such as
		// 0xD5... negative.
		float alpha = (color >>> 24) / 255.0F;
		buffer.method_1328(class_293.class_5596.field_27380, class_290.field_1576);
		// Inclusive bound so the last pair lands exactly on endAngle.
		for (int i = 0; i <= ARC_STEPS; i++) {
			double angle = Math.toRadians(startAngle + (endAngle - startAngle) * i / ARC_STEPS);
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			buffer.method_22918(matrix, cx + cos * (float) outerRadius, cy + sin * (float) outerRadius, 0.0F).method_22915(red, green, blue, alpha).method_1344();
			buffer.method_22918(matrix, cx + cos * (float) innerRadius, cy + sin * (float) innerRadius, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		}
		tessellator.method_1350();
	}

	/**
	 * Draws a straight bar of the given width along one angle, from the inner to the outer radius,
	 * centred on that ray.
	 */
	private static void drawRadialEdge(Matrix4f matrix, float cx, float cy, double innerRadius, double outerRadius, double angleDegrees, float width, int color) {
		double angle = Math.toRadians(angleDegrees);
		float directionX = (float) Math.cos(angle);
		float directionY = (float) Math.sin(angle);
		float sideX = -directionY * width * 0.5F;
		float sideY = directionX * width * 0.5F;
		float innerX = cx + directionX * (float) innerRadius;
		float innerY = cy + directionY * (float) innerRadius;
		float outerX = cx + directionX * (float) outerRadius;
		float outerY = cy + directionY * (float) outerRadius;
		float red = ((color >> 16) & 0xFF) / 255.0F;
		float green = ((color >> 8) & 0xFF) / 255.0F;
		float blue = (color & 0xFF) / 255.0F;
		float alpha = (color >>> 24) / 255.0F;
		class_289 tessellator = class_289.method_1348();
		class_287 buffer = tessellator.method_1349();
		buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
		buffer.method_22918(matrix, innerX - sideX, innerY - sideY, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, outerX - sideX, outerY - sideY, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, outerX + sideX, outerY + sideY, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, innerX + sideX, innerY + sideY, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		tessellator.method_1350();
	}

	private static void drawLine(Matrix4f matrix, float startX, float startY, float endX, float endY, float width, int color) {
		float dx = endX - startX;
		float dy = endY - startY;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Too short to normalise, so nothing is drawn.
		if (length < 0.001F) {
			return;
		}
		// Half the width, perpendicular to the line, applied to both ends.
		float sideX = -dy / length * width * 0.5F;
		float sideY = dx / length * width * 0.5F;
		drawQuad(matrix, startX - sideX, startY - sideY, endX - sideX, endY - sideY, endX + sideX, endY + sideY, startX + sideX, startY + sideY, color);
	}

	/**
	 * Corners must run in order around the outline, as drawLine and drawRadialEdge supply them.
	 */
	private static void drawQuad(Matrix4f matrix, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int color) {
		float red = ((color >> 16) & 0xFF) / 255.0F;
		float green = ((color >> 8) & 0xFF) / 255.0F;
		float blue = (color & 0xFF) / 255.0F;
		float alpha = (color >>> 24) / 255.0F;
		class_289 tessellator = class_289.method_1348();
		class_287 buffer = tessellator.method_1349();
		buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
		buffer.method_22918(matrix, x1, y1, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, x2, y2, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, x3, y3, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, x4, y4, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		tessellator.method_1350();
	}

	/**
	 * Draws one flat-coloured triangle in its own batch.
	 */
	private static void drawTriangle(Matrix4f matrix, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
		float red = ((color >> 16) & 0xFF) / 255.0F;
		float green = ((color >> 8) & 0xFF) / 255.0F;
		float blue = (color & 0xFF) / 255.0F;
		float alpha = (color >>> 24) / 255.0F;
		class_289 tessellator = class_289.method_1348();
		class_287 buffer = tessellator.method_1349();
		buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
		buffer.method_22918(matrix, x1, y1, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, x2, y2, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		buffer.method_22918(matrix, x3, y3, 0.0F).method_22915(red, green, blue, alpha).method_1344();
		tessellator.method_1350();
	}
}
