// Stand-in for the game's InGameOverlayRenderer (Minecraft 1.20.1, intermediary name class_4603): finds the block the camera is inside; draws nothing.
package net.minecraft;

public class class_4603 {
    private class_4603() {}

    public static void renderOverlays(class_310 client, class_4587 matrices) {
        if (client.field_1724 != null && !client.field_1724.method_7325()) method_24225(client.field_1724);
    }

    /** The first non-air block that one of eight points around the player's eyes falls in, or null. */
    private static class_2680 method_24225(class_1657 player) {
        for (int i = 0; i < 8; i++) {
            double x = player.method_23317() + ((i >> 0) % 2 - 0.5F) * player.method_17681() * 0.8F;
            double y = player.method_23320() + ((i >> 1) % 2 - 0.5F) * 0.1F;
            double z = player.method_23321() + ((i >> 2) % 2 - 0.5F) * player.method_17681() * 0.8F;
            class_2680 state = player.method_37908().method_8320(class_2338.method_49637(x, y, z));
            if (!state.method_26215()) return state;
        }
        return null;
    }
}
