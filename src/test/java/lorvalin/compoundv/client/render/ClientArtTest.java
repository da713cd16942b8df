/*
 * Checks that the client art the mod's code refers to by name is actually there once the test host
 * has started. The first test reads shader programs held in static fields by reflection. It checks
 * that the flame shader exposes each uniform its code sets. It also builds each post chain from
 * its JSON, looking each expected name up as a target of the processor or in the program of one of
 * its passes. The second test clears the mixer renderer's cached mesh, places a mixer block before
 * the player and checks that one tick's frame loaded the mesh.
 */
package lorvalin.compoundv.client.render;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.goldenboy.GoldenBoyFire;
import lorvalin.compoundv.client.mixer.MixerBlockEntityRenderer;
import lorvalin.compoundv.client.mixin.PostEffectProcessorAccessor;
import lorvalin.compoundv.client.naqib.NaqibBloom;
import lorvalin.compoundv.mixer.ModMixer;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_279;
import net.minecraft.class_283;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;

/** The client art the code loads by name: the start's shader reload and post chains, and the mixer's renderer in a frame. */
class ClientArtTest {
    @Test
    void startLoadsTheCoreShadersAndEveryPostChainWithTheNamesItsCodeLooksUp() throws Exception {
        // Called only to start the host; the static fields read below are filled during that
        // start.
        TestHost.get();
        // Each of the mod's registration callbacks holds its program once the start's shader reload has run.
        assertNotNull(field(AbilityRenderLayers.class, "abilityColorShader"));
        assertNotNull(field(NaqibBloom.class, "emissionShader"));
        assertNotNull(field(NaqibBloom.class, "bloomAddShader"));
        assertNotNull(field(GoldenBoyFire.class, "bloomShader"));
        // The cast lets the loop ask the program for each uniform by name; a null answer fails the
        // assertion with that uniform's name.
        class_5944 thermal = (class_5944) field(GoldenBoyFire.class, "flameShader");
        for (String uniform : new String[] {"ProjMat", "FirstPerson", "Strength", "CoverFeet", "Time", "LightOnly", "Surface",
                "HeadMin", "HeadMax", "LeftFootMin", "LeftFootMax", "RightFootMin", "RightFootMax"}) {
            assertNotNull(thermal.method_34582(uniform), uniform);
        }

        // The compositor builds its chain: both passes, the scan-mask target and every uniform it names.
        assertTrue(WorldVfxCompositor.isTranslucentAvailable());

        // The other chains, with the targets and uniforms their classes look up.
        Map<String, String[]> chains = Map.of(
                "naqib_bloom", new String[] {"naqib_mask", "naqib_blur_y"},
                "golden_boy_flame_bloom", new String[] {"fire_light", "fire_blur_y"},
                "compound_menu_blur", new String[] {},
                "sandevistan_filter", new String[] {"afterimages", "Time", "Movement", "ActivationPulse"},
                "starlight_explosion_flash", new String[] {"CenterUv", "EndUv", "Intensity", "InsideWave", "EffectMode", "BeamWidth"},
                "third_impact_tint", new String[] {"Intensity"},
                "translucent_vision", new String[] {"Time", "Intensity", "PulseStrength", "EnergyFraction"});
        class_310 client = class_310.method_1551();
        chains.forEach((chain, names) -> {
            // try-with-resources closes each of the seven processors right after its check, so
            // none stays open while the next is built.
            try (class_279 processor = new class_279(client.method_1531(), client.method_1478(), client.method_1522(),
                    TheBoysMod.id("shaders/post/" + chain + ".json"))) {
                for (String name : names) {
                    // A name counts as found if the processor returns it from method_1264 or if
                    // any pass's program returns it from method_1271, so targets and uniforms are
                    // checked by the same loop.
                    boolean found = processor.method_1264(name) != null;
                    for (class_283 pass : ((PostEffectProcessorAccessor) processor).compoundv$getPasses()) {
                        // The |= keeps found true once any lookup succeeds, so a later pass
                        // without the name can't reset it.
                        found |= pass.method_1295().method_1271(name) != null;
                    }
                    assertTrue(found, chain + ": " + name);
                }
            } catch (java.io.IOException e) {
                // The lambda can't throw the checked IOException, so it is rethrown as an
                // AssertionError carrying the chain's name.
                throw new AssertionError(chain, e);
            }
        });
    }

    @Test
    void aMixerInViewIsDrawnByTheModsRendererInAFrame() throws Exception {
        Host host = TestHost.get();
        class_746 player = class_310.method_1551().field_1724;
        // Built from two of the client player's vectors, the second scaled by 3.0 and added to the
        // first, then turned into a block position.
        class_2338 pos = class_2338.method_49638(player.method_5836(1.0F).method_1019(player.method_5828(1.0F).method_1021(3.0)));
        class_1937 world = host.server().method_30002();
        Field mesh = MixerBlockEntityRenderer.class.getDeclaredField("mesh");
        mesh.setAccessible(true);
        try {
            // Clearing the static mesh makes the renderer load it again, so a non-null mesh
            // afterwards shows a draw happened during this test.
            mesh.set(null, null);
            world.method_8652(pos, ModMixer.BLOCK.method_9564(), 3);
            host.tick(1);
            // The renderer loads its mesh on its first draw, which throws if the mesh is missing.
            assertNotNull(mesh.get(null));
        } finally {
            // Puts class_2246.field_10124's state back at the position, so the mixer doesn't stay
            // in the shared world for other tests.
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            host.tick(1);
        }
    }

    private static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        // get(null) reads a static field; a name of an instance field would throw here.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
