// Stand-in for the game's LightmapTextureManager (Minecraft 1.20.1, intermediary name class_765): no lightmap texture; enabling it only sets the shader slot.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_765 implements AutoCloseable {
    private final class_1044 texture = new class_1044() {};

    public class_765(class_757 renderer, class_310 client) {}

    public void method_3316() {
        RenderSystem.setShaderTexture(2, texture.method_4624());
    }

    public void method_3315() {
        RenderSystem.setShaderTexture(2, 0);
    }

    @Override
    public void close() {}
}
