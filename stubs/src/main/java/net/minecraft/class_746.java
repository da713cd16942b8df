// Stand-in for the game's ClientPlayerEntity (Minecraft 1.20.1, intermediary name class_746): the local player, moved by its Input.
package net.minecraft;

public class class_746 extends class_742 {
    protected final class_310 client;
    public final class_634 field_3944;
    public class_744 field_3913 = new class_744();
    protected int field_3935;
    private boolean lastSneaking;
    private boolean lastSprinting;
    private int flyToggleTicks;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, class_3469 stats, class_299 recipeBook,
            boolean lastSneaking, boolean lastSprinting) {
        super(world, networkHandler.profile());
        this.client = client;
        this.field_3944 = networkHandler;
        this.lastSneaking = lastSneaking;
        this.lastSprinting = lastSprinting;
    }

    /** Ticks as a player, then tells the server how it moved. */
    @Override
    public void method_5773() {
        super.method_5773();
        this.method_3136();
    }

    /** Dropping is the server's: it is told, and the client's copy of the stack shrinks to match. */
    @Override
    public boolean method_7290(boolean entireStack) {
        class_1799 held = method_31548().method_7391();
        if (field_3944 != null) field_3944.method_2883(new class_2846(entireStack ? class_2846.class_2847.field_12970 : class_2846.class_2847.field_12975, class_2338.field_10980, class_2350.field_11033));
        return !method_31548().method_5434(method_31548().field_7545, entireStack ? held.method_7947() : 1).method_7960();
    }

    /** The local player sneaks while its input holds sneak. */
    @Override
    public boolean method_5715() {
        return field_3913 != null && field_3913.field_3903;
    }

    /** Tells the server the player started or stopped flying. */
    @Override
    public void method_7355() {
        if (field_3944 != null) field_3944.method_2883(new class_2842(method_31549()));
    }

    /** The movement packets: changed sneak and sprint flags, then this tick's position, rotation and footing. */
    private void method_3136() {
        if (method_5624() != lastSprinting) {
            lastSprinting = method_5624();
            field_3944.method_2883(new class_2848(this, lastSprinting ? class_2848.class_2849.field_12981 : class_2848.class_2849.field_12985));
        }
        if (method_5715() != lastSneaking) {
            lastSneaking = method_5715();
            field_3944.method_2883(new class_2848(this, lastSneaking ? class_2848.class_2849.field_12979 : class_2848.class_2849.field_12984));
        }
        field_3944.method_2883(new class_2828.class_2830(method_23317(), method_23318(), method_23321(), method_36454(), method_36455(), method_24828()));
    }

    /** Closes the open screen handler: the server is told, then the screen closes here. */
    public void method_7346() {
        field_3944.method_2883(new CloseHandledScreenC2SPacket(field_7512.field_7763));
        closeScreen();
    }

    /** The player's own handler is open again and the screen goes (also when the server closed it). */
    public void closeScreen() {
        field_7512 = field_7498;
        client.method_1507(null);
    }

    /** Asks the server to respawn this (dead) player, as the death screen's button does. */
    public void method_7331() {
        field_3944.method_2883(new ClientStatusC2SPacket());
    }

    /** Host wiring: the chat (overlay false) and the action bar (overlay true), which the game's InGameHud shows. */
    public static java.util.function.BiConsumer<class_2561, Boolean> hud = (message, overlay) -> { };

    /** Shows the message in the chat or, for an overlay, on the action bar. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        hud.accept(message, overlay);
    }

    /** The mount whose jump this player charges, if it can jump now. */
    public class_1316 method_45773() {
        return method_5765() && method_5854() instanceof class_1316 mount && mount.method_6153() ? mount : null;
    }

    /** Feeds this tick's input to the walking code. */
    public void method_6023() {
        this.field_6212 = field_3913.field_3907;
        this.field_6250 = field_3913.field_3905;
        this.field_6282 = field_3913.field_3904;
    }

    /** Reads the input, slows it while sneaking or using an item, keeps the player out of walls, handles sprinting and flying, then moves. */
    @Override
    public void method_6007() {
        if (field_3935 > 0) field_3935--;
        boolean hadForward = field_3913.method_20622();
        boolean hadJump = field_3913.field_3904;
        field_3913.method_3129(method_5715(), 0.3F);
        if (this.method_6115() && !method_5765()) {
            field_3913.field_3907 *= 0.2F;
            field_3913.field_3905 *= 0.2F;
            field_3935 = 0;
        }
        double halfWidth = method_17681() * 0.35;
        method_30673(method_23317() - halfWidth, method_23321() + halfWidth);
        method_30673(method_23317() - halfWidth, method_23321() - halfWidth);
        method_30673(method_23317() + halfWidth, method_23321() - halfWidth);
        method_30673(method_23317() + halfWidth, method_23321() + halfWidth);
        boolean forward = field_3913.method_20622();
        boolean sprintKey = client.field_1690.field_1867.method_1434();
        if (!hadForward && forward && !method_5624()) {
            if (field_3935 <= 0 && !sprintKey) {
                field_3935 = 7;
            } else {
                method_5728(true);
            }
        }
        if (!method_5624() && forward && sprintKey) method_5728(true);
        if (method_5624() && (!forward || field_5976)) method_5728(false);
        // A second jump press within 7 ticks toggles flying while the player may fly.
        if (flyToggleTicks > 0) flyToggleTicks--;
        if (method_31549().field_7478 && !hadJump && field_3913.field_3904) {
            if (flyToggleTicks == 0) {
                flyToggleTicks = 7;
            } else {
                method_31549().field_7479 = !method_31549().field_7479;
                method_7355();
                flyToggleTicks = 0;
            }
        }
        if (method_31549().field_7479) {
            float climb = 0.0F;
            if (field_3913.field_3903) climb -= method_31549().method_7252() * 3.0F;
            if (field_3913.field_3904) climb += method_31549().method_7252() * 3.0F;
            if (climb != 0.0F) method_18799(method_18798().method_1031(0.0, climb, 0.0));
        }
        super.method_6007();
        if (method_24828() && method_31549().field_7479) {
            method_31549().field_7479 = false;
            method_7355();
        }
    }

    /** Nudges the player out of a block it stands in, toward the nearest open side. */
    private void method_30673(double x, double z) {
        class_2338 pos = class_2338.method_49637(x, method_23318(), z);
        if (!blocked(pos)) return;
        double offsetX = x - pos.method_10263();
        double offsetZ = z - pos.method_10260();
        double nearest = Double.MAX_VALUE;
        int pushX = 0;
        int pushZ = 0;
        int[][] sides = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        double[] distances = {offsetX, 1.0 - offsetX, offsetZ, 1.0 - offsetZ};
        for (int side = 0; side < sides.length; side++) {
            if (distances[side] < nearest && !blocked(pos.method_10069(sides[side][0], 0, sides[side][1]))) {
                nearest = distances[side];
                pushX = sides[side][0];
                pushZ = sides[side][1];
            }
        }
        class_243 velocity = method_18798();
        if (pushX != 0) method_18800(0.1 * pushX, velocity.field_1351, velocity.field_1350);
        if (pushZ != 0) method_18800(velocity.field_1352, velocity.field_1351, 0.1 * pushZ);
    }

    private boolean blocked(class_2338 pos) {
        return field_17892.method_8320(pos).method_51366() || field_17892.method_8320(pos.method_10084()).method_51366();
    }
}
