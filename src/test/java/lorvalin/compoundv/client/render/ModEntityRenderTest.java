package lorvalin.compoundv.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodTendrilEntity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Every entity type the mod registers is drawn by its renderer, whose model layers the start has loaded. */
class ModEntityRenderTest {
    private final Host host = TestHost.get();
    private final List<class_1297> placed = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        class_310 client = class_310.method_1551();
        for (class_1297 entity : placed) client.field_1687.removeEntity(entity.method_5628(), class_1297.class_5529.field_26999);
    }

    @Test
    void oneFrameDrawsEachOfTheModsEntityTypesInView() {
        class_310 client = class_310.method_1551();
        if (client.field_1755 != null) client.method_1507(null);
        client.field_1690.method_31043(class_5498.field_26664);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
        client.field_1724.method_5808(0.5, 1.0, 0.5, 0.0F, 0.0F);
        client.field_1724.method_18799(class_243.field_1353);

        List<class_1299<?>> types = new ArrayList<>();
        for (class_1299<?> type : class_7923.field_41177) {
            if (TheBoysMod.MOD_ID.equals(class_7923.field_41177.method_10221(type).method_12836())) types.add(type);
        }
        assertEquals(10, types.size(), types.toString());
        // Each stands in a row five blocks ahead of the player, who looks along +z, in the client's world.
        for (int i = 0; i < types.size(); i++) {
            class_1299<?> type = types.get(i);
            assertNotNull(EntityRendererRegistry.get(type), "no renderer for " + class_7923.field_41177.method_10221(type));
            class_1297 entity = type.method_5883(client.field_1687);
            // A tendril is drawn only with its living owner (a player's for that player, in first person).
            if (entity instanceof BloodTendrilEntity tendril) tendril.initialize(client.field_1724, false);
            double x = 0.5 - 2.25 + 0.5 * i;
            entity.method_5808(x, 2.0, 5.5, 180.0F, 0.0F);
            client.field_1687.method_8649(entity);
            placed.add(entity);
        }

        // One frame: a renderer that can't be built (a model layer it asks for unknown) throws out of it.
        client.render(1.0F);
        List<class_1297> drawn = client.worldRenderer().drawnEntities();
        for (class_1297 entity : placed) {
            assertTrue(drawn.contains(entity), class_7923.field_41177.method_10221(entity.method_5864()) + " drawn in the frame");
        }
    }
}
