/*
 * Draws the mixer block on the client: a mesh read once from a JSON model resource and split into
 * static, rotor and bar groups, plus tinted liquid layers and a floating ingredient item. The
 * block-entity draw turns everything by the block's facing and builds an AnimationPose from the
 * entity's process and stop tick counters. It then draws each mesh group under its own pivot
 * transform. MixerMesh.parse turns each textured face of each model element into a quad with UVs,
 * block-unit positions and an outward normal. MixerMesh.render streams one group's quads, or all
 * of them for renderAsItem, into a vertex consumer, and the parsed mesh is cached in a static
 * field shared by every renderer instance.
 */
package lorvalin.compoundv.client.mixer;

import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.mixer.MixerBlock;
import lorvalin.compoundv.mixer.MixerBlockEntity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5614;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_827;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class MixerBlockEntityRenderer implements class_827<MixerBlockEntity> {
	private static final class_2960 TEXTURE = new class_2960("compoundv", "textures/block/mixer.png");
	private static final class_2960 MESH_RESOURCE = new class_2960("compoundv", "models/block/mixer_mesh.json");
	private static final class_2960 WHITE = new class_2960("textures/misc/white.png");
	/**
	 * Built once at class load: a single thin slab reused for all three liquid levels, with only
	 * its translation and tint changing per level.
	 */
	private static final class_630 LIQUID_LAYER = createLiquidLayer();
	/**
	 * Filled lazily by mesh() and then reused; nothing in the class resets it, so it keeps the
	 * first parsed model for the class's lifetime.
	 */
	private static MixerMesh mesh;

	public MixerBlockEntityRenderer(class_5614.class_5615 context) {}

	@Override
	public void method_3569(MixerBlockEntity mixer, float tickDelta, class_4587 matrices, class_4597 consumers, int light, int overlay) {
		matrices.method_22903();
		// Turning about the block's center (0.5 on x and z) rather than its corner keeps the model
		// in place; this outer transform also covers the liquids and ingredient and is undone by
		// the final restore.
		matrices.method_46416(0.5f, 0, 0.5f);
		matrices.method_22907(class_7833.field_40716.rotationDegrees(facingRotation(mixer)));
		matrices.method_46416(-0.5f, 0, -0.5f);

		var pose = animationPose(mixer, tickDelta);
		var model = mesh();
		// One buffer with the mixer texture serves the static, rotor and bar groups.
		var vertices = consumers.getBuffer(class_1921.method_23578(TEXTURE));
		model.render(Group.STATIC, matrices, vertices, light, overlay);

		matrices.method_22903();
		// Pivot (8, 11.5, 6.5) is in model pixels, and the rotor both spins and shifts by
		// rotorOffset pixels: -1.5 lowers it 0.09375 blocks. The surrounding save and restore
		// keeps this transform off the bar.
		applyPivot(matrices, 8, 11.5f, 6.5f, pose.rotorOffset(), pose.rotorRotation(), 1);
		model.render(Group.ROTOR, matrices, vertices, light, overlay);
		matrices.method_22909();

		matrices.method_22903();
		// The bar only stretches vertically about y = 14 px; its offset and rotation stay 0.
		applyPivot(matrices, 8, 14, 6.5f, 0, 0, pose.barScale());
		model.render(Group.BAR, matrices, vertices, light, overlay);
		matrices.method_22909();

		renderLiquids(mixer, tickDelta, matrices, consumers);
		renderIngredient(mixer, tickDelta, matrices, consumers, light, overlay);
		matrices.method_22909();
	}

	private static float facingRotation(MixerBlockEntity mixer) {
		// States without the facing property draw unrotated.
		if (!mixer.method_11010().method_28498(MixerBlock.FACING)) return 0;
		return switch (mixer.method_11010().method_11654(MixerBlock.FACING)) {
			case field_11035 -> 180;
			case field_11034 -> 270;
			case field_11039 -> 90;
			default -> 0;
		};
	}

	/**
	 * Draws every mesh group with no animation; stack and mode go unused, and no liquids or
	 * ingredient are drawn.
	 */
	public static void renderAsItem(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 consumers, int light, int overlay) {
		matrices.method_22903();
		mesh().render(Group.ALL, matrices, consumers.getBuffer(class_1921.method_23578(TEXTURE)), light, overlay);
		matrices.method_22909();
	}

	/**
	 * While processing, the rotor sinks to -1.5 px and the bar grows to 1.3 over the first 20
	 * ticks (time 10 gives -0.75 and 1.15). For 70 ticks after stopping it eases back: -1.5 to -1
	 * and 1.3 to 1.1 over ticks 0 to 20, then to 0 and 1 by tick 60, so time 40 gives -0.5 and
	 * 1.05. Later the rest pose (0, 0, 1) applies.
	 */
	private static AnimationPose animationPose(MixerBlockEntity mixer, float tickDelta) {
		if (mixer.processing()) {
			float time = mixer.processTicks() + tickDelta;
			return new AnimationPose(MixerBlockEntity.runningRotation(time), -1.5f * Math.min(1, time / 20), 1 + 0.3f * Math.min(1, time / 20));
		}
		if (mixer.stopTicks() < 70) {
			float time = mixer.stopTicks() + tickDelta;
			float offset = time < 20 ? class_3532.method_16439(time / 20, -1.5f, -1) : class_3532.method_16439(Math.min(1, (time - 20) / 40), -1, 0);
			float scale = time < 20 ? class_3532.method_16439(time / 20, 1.3f, 1.1f) : class_3532.method_16439(Math.min(1, (time - 20) / 40), 1.1f, 1);
			// The stop curve from stopRotation is added to stopStartRotation.
			return new AnimationPose(mixer.stopStartRotation() + stopRotation(time), offset, scale);
		}
		return new AnimationPose(0, 0, 1);
	}

	/**
	 * Moves to the pivot raised by yOffsetPixels, rotates and scales y there, then moves back by
	 * the pivot alone, so the offset remains as a net lift. All inputs are in 1/16-block pixels.
	 */
	private static void applyPivot(class_4587 matrices, float px, float py, float pz, float yOffsetPixels, float rotation, float scaleY) {
		matrices.method_46416(px / 16, (py + yOffsetPixels) / 16, pz / 16);
		matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));
		matrices.method_22905(1, scaleY, 1);
		matrices.method_46416(-px / 16, -py / 16, -pz / 16);
	}

	/**
	 * Draws a tinted slab for each non-empty slot among the first three liquids; when the matching
	 * result slot is filled, the color shifts from the liquid's to the result's as progress rises.
	 */
	private static void renderLiquids(MixerBlockEntity mixer, float tickDelta, class_4587 matrices, class_4597 consumers) {
		for (int i = 0; i < 3; i++) {
			var liquid = mixer.liquids().get(i);
			if (liquid.method_7960()) continue;
			int from = color(liquid);
			var result = mixer.results().get(i);
			int rgb = result.method_7960() ? from : blend(from, color(result), mixer.progress(tickDelta));
			matrices.method_22903();
			// Layers stack upward: slot 0 at 4.05 px, slot 1 at 6.2 px, slot 2 at 8.35 px.
			matrices.method_46416(0, (4.05f + i * 2.15f) / 16, 0);
			// Uses a fixed light value instead of the passed light and a white texture, so the
			// vertex color alone sets the tint, at 0.72 alpha.
			LIQUID_LAYER.method_22699(matrices, consumers.getBuffer(class_1921.method_23580(WHITE)), 15728880, class_4608.field_21444, red(rgb), green(rgb), blue(rgb), 0.72f);
			matrices.method_22909();
		}
	}

	private static void renderIngredient(MixerBlockEntity mixer, float tickDelta, class_4587 matrices, class_4597 consumers, int light, int overlay) {
		var ingredient = mixer.ingredient();
		// Nothing floats once the mixer reports finished or the slot is empty.
		if (ingredient.method_7960() || mixer.finished()) return;

		float progress = mixer.processing() ? mixer.progress(tickDelta) : 0;
		// Shrinks with progress: 0.62 at 0 and 0.62 × 0.24 ≈ 0.149 at 1.
		float scale = 0.62f * (1 - 0.76f * progress);
		// Without a world, time stays 0, which freezes the bob and spin.
		float time = mixer.method_10997() == null ? 0 : mixer.method_10997().method_8510() + tickDelta;
		// The orbit angle advances only while processing; an idle item keeps angle 0 at radius
		// 0.22, a fixed spot off center.
		float orbit = mixer.processing() ? time * 0.16f : 0;
		float orbitRadius = mixer.processing() ? 0.25f : 0.22f;
		matrices.method_22903();
		// Bobs within 0.025 blocks of 0.57 and sinks by up to 0.1 blocks as progress reaches 1.
		matrices.method_46416(0.5f + class_3532.method_15362(orbit) * orbitRadius, 0.57f + class_3532.method_15374(time * 0.12f) * 0.025f - progress * 0.1f, 0.5f + class_3532.method_15374(orbit) * orbitRadius);
		// Spins 12 degrees per tick of world time.
		matrices.method_22907(class_7833.field_40716.rotationDegrees(time * 12));
		matrices.method_22905(scale, scale, scale);
		class_310.method_1551().method_1480().method_23178(ingredient, class_811.field_4318, light, overlay, matrices, consumers, mixer.method_10997(), 0);
		matrices.method_22909();
	}

	/**
	 * Synchronized so concurrent first callers parse only once. A missing resource, bad JSON or
	 * malformed element becomes IllegalStateException, and mesh stays null, so the next call tries
	 * again.
	 */
	private static synchronized MixerMesh mesh() {
		if (mesh != null) return mesh;
		try {
			class_3298 resource = class_310.method_1551().method_1478().method_14486(MESH_RESOURCE).orElseThrow();
			try (InputStreamReader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
				mesh = MixerMesh.parse(JsonParser.parseReader(reader).getAsJsonObject());
			}
		} catch (Exception exception) {
			throw new IllegalStateException("Could not load Compound V mixer mesh", exception);
		}
		return mesh;
	}

	private static class_630 createLiquidLayer() {
		var data = new class_5609();
		// One box inset 1.6 px from each side, 12.8 px across on x and z and 2.2 px tall, so it
		// sits inside the block's footprint.
		data.method_32111().method_32117("layer", class_5606.method_32108().method_32101(0, 0).method_32097(1.6f, 0, 1.6f, 12.8f, 2.2f, 12.8f), class_5603.field_27701);
		return class_5607.method_32110(data, 16, 16).method_32109().method_32086("layer");
	}

	/**
	 * Maps ticks since stopping to an added angle: a full reverse turn in the first 10.834 ticks,
	 * then 120 more degrees by tick 20, 240 more by tick 60 and a last 45 by tick 70, so the spin
	 * slows in steps. Ticks 40 gives -600, and anything past 70 is clamped at -765.
	 */
	private static float stopRotation(float ticks) {
		if (ticks <= 10.834f) return class_3532.method_16439(ticks / 10.834f, 0, -360);
		if (ticks <= 20) return class_3532.method_16439((ticks - 10.834f) / 9.166f, -360, -480);
		if (ticks <= 60) return class_3532.method_16439((ticks - 20) / 40, -480, -720);
		return class_3532.method_16439(Math.min(1, (ticks - 60) / 10), -720, -765);
	}

	private static int color(class_1799 stack) {
		// The first check defers to class_1844 for the stack's own color; the listed mod items
		// have fixed colors, and any other item gets the final fallback.
		if (stack.method_31574(class_1802.field_8574)) return class_1844.method_8064(stack);
		if (stack.method_31574(ModItems.COMPOUND_V)) return 0x43E5FF;
		if (stack.method_31574(ModItems.COMPOUND_V24)) return 0x63F3A0;
		if (stack.method_31574(ModItems.V_BASE)) return 0x79D8C9;
		if (stack.method_31574(ModItems.V_ONE)) return 0x392078;
		if (stack.method_31574(ModItems.ANTI_V)) return 0x8D183D;
		if (stack.method_31574(ModItems.RUINED_V_SAMPLE)) return 0xB72E35;
		return 0x3F76E4;
	}

	/**
	 * These unpack one channel of a 0xRRGGBB value to the range 0 to 1; for 0x43E5FF, red is
	 * 67/255 ≈ 0.263.
	 */
	private static float red(int rgb) { return ((rgb >> 16) & 0xFF) / 255f; }
	private static float green(int rgb) { return ((rgb >> 8) & 0xFF) / 255f; }
	private static float blue(int rgb) { return (rgb & 0xFF) / 255f; }
	/**
	 * Interpolates each 8-bit channel on its own and rounds: blending 0x000000 to 0xFF0000 at t =
	 * 0.5 gives red round(127.5) = 128, so 0x800000.
	 */
	private static int blend(int a, int b, float t) {
		int r = Math.round(class_3532.method_48781(t, (a >> 16) & 255, (b >> 16) & 255));
		int g = Math.round(class_3532.method_48781(t, (a >> 8) & 255, (b >> 8) & 255));
		int blue = Math.round(class_3532.method_48781(t, a & 255, b & 255));
		return (r << 16) | (g << 8) | blue;
	}

	@Environment(EnvType.CLIENT)
	private enum Group { STATIC, ROTOR, BAR, ALL }

	@Environment(EnvType.CLIENT)
	private record AnimationPose(float rotorRotation, float rotorOffset, float barScale) {}

	@Environment(EnvType.CLIENT)
	private record MeshVertex(Vector3f position, float u, float v) {}

	/**
	 * One normal is shared by all four vertices.
	 */
	@Environment(EnvType.CLIENT)
	private record MeshQuad(Group group, MeshVertex[] vertices, Vector3f normal) {}

	@Environment(EnvType.CLIENT)
	private record MixerMesh(List<MeshQuad> quads) {
		static MixerMesh parse(JsonObject root) {
			var quads = new ArrayList<MeshQuad>();
			// Expects a root "elements" array; each element needs from, to and faces, while
			// rotation is optional.
			for (JsonElement rawElement : root.getAsJsonArray("elements")) {
				var element = rawElement.getAsJsonObject();
				String name = element.has("name") ? element.get("name").getAsString() : "";
				var group = switch (name) {
					// Only these exact names move with the rotor; unnamed elements are static.
					case "mixleg1", "mixleg2", "mixleg3", "mixleg4" -> Group.ROTOR;
					case "bar" -> Group.BAR;
					default -> Group.STATIC;
				};
				var from = vector(element.getAsJsonArray("from"));
				var to = vector(element.getAsJsonArray("to"));
				var rotation = element.has("rotation") ? element.getAsJsonObject("rotation") : null;
				var origin = rotation != null && rotation.has("origin")
						? vector(rotation.getAsJsonArray("origin")) : new Vector3f();
				var euler = rotation == null ? new Vector3f() : rotationVector(rotation);
				var faces = element.getAsJsonObject("faces");
				for (String direction : faces.keySet()) {
					var face = faces.getAsJsonObject(direction);
					// Faces without a texture yield no quad.
					if (!face.has("texture")) {
						continue;
					}
					// uv holds [u1, v1, u2, v2] in 0 to 16 pixel units; dividing by 16 below maps
					// them to 0 to 1.
					float[] uv = array(face.getAsJsonArray("uv"));
					Vector3f[] corners = corners(direction, from, to);
					var vertices = new MeshVertex[4];
					// Same UV corner order for every face direction.
					float[][] mappedUv = {
							{uv[0], uv[3]},
							{uv[2], uv[3]},
							{uv[2], uv[1]},
							{uv[0], uv[1]}
					};
					for (int i = 0; i < 4; i++) {
						// Rotation happens in pixel space about the element origin, before scaling
						// to block units.
						var point = rotateInBlockbenchOrder(corners[i], origin, euler).div(16);
						vertices[i] = new MeshVertex(point, mappedUv[i][0] / 16, mappedUv[i][1] / 16);
					}
					var edgeA = vertices[1].position().sub(vertices[0].position(), new Vector3f());
					var edgeB = vertices[2].position().sub(vertices[0].position(), new Vector3f());
					// The corner winding makes this cross product point outward, for example (0,
					// 0, -1) on a north face.
					var normal = edgeA.cross(edgeB).normalize();
					quads.add(new MeshQuad(group, vertices, normal));
				}
			}
			// An immutable copy, so the cached mesh cannot change after parsing.
			return new MixerMesh(List.copyOf(quads));
		}

		void render(Group requested, class_4587 matrices, class_4588 consumer, int light, int overlay) {
			// Read once per call, so every vertex shares the same transform.
			var positionMatrix = matrices.method_23760().method_23761();
			var normalMatrix = matrices.method_23760().method_23762();
			for (var quad : quads) {
				if (requested != Group.ALL && quad.group() != requested) continue;
				for (var vertex : quad.vertices()) {
					// Opaque white vertex color leaves the texture as is, and each vertex carries
					// its quad's normal.
					consumer.method_22918(positionMatrix, vertex.position().x, vertex.position().y, vertex.position().z)
							.method_1336(255, 255, 255, 255).method_22913(vertex.u(), vertex.v())
							.method_22922(overlay).method_22916(light)
							.method_23763(normalMatrix, quad.normal().x, quad.normal().y, quad.normal().z).method_1344();
				}
			}
		}

		private static Vector3f[] corners(String direction, Vector3f from, Vector3f to) {
			// Corners run counter-clockwise seen from outside, starting bottom-left, to match the
			// mappedUv order. Direction names ignore case, and any other name aborts the whole
			// mesh load.
			return switch (direction.toLowerCase(Locale.ROOT)) {
				case "north" -> new Vector3f[] { point(to.x, from.y, from.z), point(from.x, from.y, from.z), point(from.x, to.y, from.z), point(to.x, to.y, from.z) };
				case "south" -> new Vector3f[] { point(from.x, from.y, to.z), point(to.x, from.y, to.z), point(to.x, to.y, to.z), point(from.x, to.y, to.z) };
				case "west" -> new Vector3f[] { point(from.x, from.y, from.z), point(from.x, from.y, to.z), point(from.x, to.y, to.z), point(from.x, to.y, from.z) };
				case "east" -> new Vector3f[] { point(to.x, from.y, to.z), point(to.x, from.y, from.z), point(to.x, to.y, from.z), point(to.x, to.y, to.z) };
				case "up" -> new Vector3f[] { point(from.x, to.y, to.z), point(to.x, to.y, to.z), point(to.x, to.y, from.z), point(from.x, to.y, from.z) };
				case "down" -> new Vector3f[] { point(from.x, from.y, from.z), point(to.x, from.y, from.z), point(to.x, from.y, to.z), point(from.x, from.y, to.z) };
				default -> throw new IllegalArgumentException("Unknown mixer face " + direction);
			};
		}

		private static Vector3f point(float x, float y, float z) { return new Vector3f(x, y, z); }

		private static Vector3f rotationVector(JsonObject rotation) {
			// Accepts either one axis with an angle, where any axis other than x or z counts as y,
			// or separate x, y and z angles that default to 0.
			if (rotation.has("axis") && rotation.has("angle")) {
				float angle = rotation.get("angle").getAsFloat();
				return switch (rotation.get("axis").getAsString()) {
					case "x" -> new Vector3f(angle, 0, 0);
					case "z" -> new Vector3f(0, 0, angle);
					default -> new Vector3f(0, angle, 0);
				};
			}
			return new Vector3f(value(rotation, "x"), value(rotation, "y"), value(rotation, "z"));
		}

		private static Vector3f rotateInBlockbenchOrder(Vector3f source, Vector3f origin, Vector3f degrees) {
			// Subtracting into a new vector leaves source untouched; the X, Y and Z turns then
			// apply in that order about origin, skipping zero angles.
			var point = source.sub(origin, new Vector3f());
			if (degrees.x != 0) point.rotateX((float) Math.toRadians(degrees.x));
			if (degrees.y != 0) point.rotateY((float) Math.toRadians(degrees.y));
			if (degrees.z != 0) point.rotateZ((float) Math.toRadians(degrees.z));
			return point.add(origin);
		}

		private static Vector3f vector(JsonArray array) {
			return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
		}

		private static float[] array(JsonArray array) {
			// Reads exactly four entries: extras are ignored and fewer throw.
			return new float[] { array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(), array.get(3).getAsFloat() };
		}

		private static float value(JsonObject object, String key) {
			return object.has(key) ? object.get(key).getAsFloat() : 0;
		}
	}
}
