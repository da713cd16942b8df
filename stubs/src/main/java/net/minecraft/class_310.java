// Stand-in for the game's MinecraftClient (Minecraft 1.20.1, intermediary name class_310): the client's state and its tick; no window, sound or GL.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    public static final boolean field_1703 = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static class_310 instance;
    public final class_315 field_1690;
    public final class_312 field_1729;
    public final class_327 field_1772;
    public final class_757 field_1773;
    public final class_702 field_1713;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_636 field_1761;
    public class_437 field_1755;
    public class_239 field_1765;
    public class_1297 field_1692;
    private class_1297 cameraEntity;
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_1060 textureManager = new class_1060();
    private final class_1092 bakedModelManager = new class_1092();
    private final class_776 blockRenderManager = new class_776(new class_773(bakedModelManager));
    private final class_918 itemRenderer;
    private final class_898 entityRenderDispatcher;
    private final class_824 blockEntityRenderDispatcher;
    private final class_761 worldRenderer;
    private final class_4599 bufferBuilders = new class_4599();
    private final class_1144 soundManager = new class_1144();
    private class_3300 resourceManager;
    private float tickDelta;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(class_542 args) {
        instance = this;
        RenderSystem.initRenderThread();
        this.window = new class_1041(1L, args.windowWidth, args.windowHeight);
        this.framebuffer = new class_6367(window.method_4489(), window.method_4506(), true, field_1703);
        this.field_1690 = new class_315(this, args.runDirectory);
        this.field_1772 = new class_327();
        this.field_1729 = new class_312(this);
        this.itemRenderer = new class_918(this, textureManager, bakedModelManager, new class_325(), new class_756());
        this.entityRenderDispatcher = new class_898(this, textureManager, itemRenderer, blockRenderManager, field_1772, field_1690, new class_5599());
        class_759 heldItemRenderer = new class_759(this, entityRenderDispatcher, itemRenderer);
        this.field_1773 = new class_757(this, heldItemRenderer, resourceManager, bufferBuilders);
        this.blockEntityRenderDispatcher = new class_824(field_1772, entityRenderDispatcher.getModelLoader(), blockRenderManager, itemRenderer,
                entityRenderDispatcher);
        this.worldRenderer = new class_761(this, entityRenderDispatcher, blockEntityRenderDispatcher, bufferBuilders);
        this.field_1713 = new class_702(null, textureManager);
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Host wiring: the client world and its player, once the client has joined. */
    public void joinWorld(class_638 world, class_746 player, class_636 interactionManager) {
        this.field_1687 = world;
        this.field_1724 = player;
        if (player != null) player.field_3913 = new class_743(field_1690);
        this.field_1761 = interactionManager;
        this.cameraEntity = player;
        worldRenderer.setWorld(world);
        field_1713.setWorld(world);
        if (world != null && player != null) world.addEntity(player.method_5628(), player);
    }

    /** Host wiring: the client leaves the integrated server, which its owner's leaving stops (saving the game). */
    public Runnable leaveServer = () -> { };

    /** The game's disconnect: the client leaves the server, then drops its world and player. */
    public void disconnect() {
        leaveServer.run();
        joinWorld(null, null, null);
    }

    /**
     * Host wiring: where the client reads its resources (assets) from, loaded as the game's resource reload does after the
     * mods' entrypoints: the entity model layers (the game's and those registered through Fabric), then the entity and
     * block entity renderers built from them, and the game renderer's shaders.
     */
    public void setResourceManager(class_3300 resourceManager) {
        this.resourceManager = resourceManager;
        entityRenderDispatcher.getModelLoader().method_14491(resourceManager);
        entityRenderDispatcher.method_14491(resourceManager);
        blockEntityRenderDispatcher.method_14491(resourceManager);
        field_1773.loadPrograms(resourceManager);
    }

    /** Host wiring: told of each screen once it is shown. */
    public java.util.function.Consumer<class_437> screenShown = screen -> { };

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            field_1729.unlockCursor();
            screen.method_25423(this, window.method_4486(), window.method_4502());
            if (field_1755 == screen) screenShown.accept(screen);
        } else {
            field_1729.lockCursor();
        }
    }

    /** Runs the task now on the client thread if nothing is queued, else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread && tasks.isEmpty()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One client tick: the queued tasks, the open screen, else the player's input, then the world, its clock, entities, particles and sounds. */
    public void tick() {
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        if (field_1755 != null) field_1755.method_25393();
        if (field_1755 == null && field_1724 != null) method_1508();
        if (field_1687 != null) {
            field_1773.tick();
            worldRenderer.tick();
            field_1687.tickTime();
            field_1687.tickEntities();
            field_1713.tick();
        }
        soundManager.tick();
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** A frame at this partial tick: the mouse turns the camera, then the world and hand passes run. */
    public void render(float tickDelta) {
        this.tickDelta = tickDelta;
        field_1729.method_1606();
        field_1773.render(tickDelta, System.nanoTime(), true);
    }

    /** Reads the gameplay key bindings: the perspective toggle, hotbar slots, the inventory, dropping the held item, swapping hands, attack and use, and holding attack to break blocks. */
    private void method_1508() {
        while (field_1690.field_1824.method_1436()) field_1690.method_31043(field_1690.method_31044().method_31036());
        for (int slot = 0; slot < 9; slot++) {
            if (field_1690.field_1852[slot].method_1436()) field_1724.method_31548().field_7545 = slot;
        }
        if (field_1761 != null) field_1761.syncSelectedSlot();
        while (field_1690.field_1822.method_1436()) method_1507(new class_490(field_1724));
        while (field_1690.field_1869.method_1436()) {
            if (!field_1724.method_7325() && field_1724.method_7290(false)) field_1724.method_6104(class_1268.field_5808);
        }
        while (field_1690.field_1831.method_1436()) {
            // Swapping hands is done by the server; the press is consumed here.
        }
        boolean attacked = false;
        if (field_1724.method_6115()) {
            if (!field_1690.field_1904.method_1434() && field_1761 != null) field_1761.method_2897(field_1724);
            while (field_1690.field_1886.method_1436()) {
            }
            while (field_1690.field_1904.method_1436()) {
            }
        } else {
            while (field_1690.field_1886.method_1436()) attacked |= method_1536();
            while (field_1690.field_1904.method_1436()) method_1583();
        }
        method_1590(field_1755 == null && !attacked && field_1690.field_1886.method_1434());
    }

    /** Attacking: the entity under the crosshair is hit, or the block under it attacked, and the hand swings; true if that stopped block breaking. */
    private boolean method_1536() {
        if (field_1765 instanceof class_3966 hit && field_1761 != null) {
            field_1761.method_2918(field_1724, hit.method_17782());
        } else if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332 && field_1761 != null
                && !field_1687.method_8320(hit.method_17777()).method_26215()) {
            field_1761.method_2910(hit.method_17777(), hit.method_17780());
        }
        field_1724.method_6104(class_1268.field_5808);
        return false;
    }

    /** Using: main hand, then off hand, the entity or block under the crosshair is used, else the held item; the first use that takes ends it. */
    private void method_1583() {
        if (field_1761 == null) return;
        for (class_1268 hand : class_1268.values()) {
            class_1269 result = class_1269.field_5811;
            if (field_1765 instanceof class_3966 hit) {
                result = field_1761.method_2905(field_1724, hit.method_17782(), hand);
            } else if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
                result = field_1761.method_2896(field_1724, hand, hit);
                if (result == class_1269.field_5814) return;
            }
            if (!result.method_23665() && !field_1724.method_5998(hand).method_7960()) result = field_1761.method_2919(field_1724, hand);
            if (result.method_23665()) {
                if (result == class_1269.field_5812) field_1724.method_6104(hand);
                return;
            }
        }
    }

    /** Holding attack on a block keeps breaking it; letting go stops. */
    private void method_1590(boolean breaking) {
        if (field_1761 == null) return;
        if (breaking && field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
            field_1761.method_2902(hit.method_17777(), hit.method_17780());
        } else {
            field_1761.method_2925();
        }
    }

    public boolean method_27022(class_1297 entity) {
        return entity.method_5851();
    }

    public float method_1488() {
        return tickDelta;
    }

    public boolean method_1493() {
        return field_1755 != null && field_1755.method_25421();
    }

    public boolean method_1569() {
        return true;
    }

    public static boolean method_1517() {
        return true;
    }

    public static boolean method_29611() {
        return false;
    }

    public class_1297 method_1560() {
        return cameraEntity != null ? cameraEntity : field_1724;
    }

    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    public class_1041 method_22683() { return window; }
    public class_276 method_1522() { return framebuffer; }
    public class_1060 method_1531() { return textureManager; }
    public class_1092 method_1554() { return bakedModelManager; }
    public class_776 method_1541() { return blockRenderManager; }
    public class_918 method_1480() { return itemRenderer; }
    public class_898 method_1561() { return entityRenderDispatcher; }
    public class_4599 method_22940() { return bufferBuilders; }
    public class_1144 method_1483() { return soundManager; }
    public class_3300 method_1478() { return resourceManager; }

    /** Host-facing: the world renderer (a public field of the game's client). */
    public class_761 worldRenderer() {
        return worldRenderer;
    }
}
