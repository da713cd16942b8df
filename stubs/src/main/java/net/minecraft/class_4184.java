// Stand-in for the game's Camera (Minecraft 1.20.1, intermediary name class_4184): follows the focused entity's eyes, backed off in third person.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_1922 area;
    private class_1297 field_18711;
    private class_243 pos = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f horizontalPlane = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f verticalPlane = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f diagonalPlane = new Vector3f(1.0F, 0.0F, 0.0F);
    private float pitch;
    private float yaw;
    private boolean thirdPerson;

    public class_4184() {}

    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.area = area;
        this.field_18711 = focusedEntity;
        this.thirdPerson = thirdPerson;
        method_19325(focusedEntity.method_5705(tickDelta), focusedEntity.method_5695(tickDelta));
        // The height added here is the entity's standing eye height taken at once, while the
        // game's camera eases between the camera heights of the last two ticks.
        method_19327(lerp(tickDelta, focusedEntity.field_6014, focusedEntity.method_23317()),
                lerp(tickDelta, focusedEntity.field_6036, focusedEntity.method_23318()) + focusedEntity.method_5751(),
                lerp(tickDelta, focusedEntity.field_5969, focusedEntity.method_23321()));
        // No sleeping case comes before this, unlike the game's camera, which turns a sleeping
        // entity's view toward its bed direction and raises it slightly.
        if (thirdPerson) {
            if (inverseView) method_19325(yaw + 180.0F, -pitch);
            moveBy(-method_19318(4.0), 0.0, 0.0);
        }
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** How far back the camera can go, up to the given distance, before a block is in the way. */
    private double method_19318(double desiredCameraDistance) {
        for (int corner = 0; corner < 8; corner++) {
            float dx = ((corner & 1) * 2 - 1) * 0.1F;
            float dy = ((corner >> 1 & 1) * 2 - 1) * 0.1F;
            float dz = ((corner >> 2 & 1) * 2 - 1) * 0.1F;
            class_243 start = pos.method_1031(dx, dy, dz);
            class_243 end = new class_243(pos.field_1352 - horizontalPlane.x() * desiredCameraDistance + dx + dz,
                    pos.field_1351 - horizontalPlane.y() * desiredCameraDistance + dy,
                    pos.field_1350 - horizontalPlane.z() * desiredCameraDistance + dz);
            class_3965 hit = area.method_17742(new class_3959(start, end, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, field_18711));
            if (hit != null && hit.method_17783() != class_239.class_240.field_1333) {
                double distance = hit.method_17784().method_1022(pos);
                if (distance < desiredCameraDistance) desiredCameraDistance = distance;
            }
        }
        return desiredCameraDistance;
    }

    private void moveBy(double x, double y, double z) {
        double dx = horizontalPlane.x() * x + verticalPlane.x() * y + diagonalPlane.x() * z;
        double dy = horizontalPlane.y() * x + verticalPlane.y() * y + diagonalPlane.y() * z;
        double dz = horizontalPlane.z() * x + verticalPlane.z() * y + diagonalPlane.z() * z;
        method_19327(pos.field_1352 + dx, pos.field_1351 + dy, pos.field_1350 + dz);
    }

    protected void method_19325(float yaw, float pitch) {
        this.pitch = pitch;
        this.yaw = yaw;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180.0F), pitch * ((float) Math.PI / 180.0F), 0.0F);
        horizontalPlane.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        verticalPlane.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        diagonalPlane.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void method_19327(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
    }

    public class_243 method_19326() {
        return pos;
    }

    public float method_19329() {
        return pitch;
    }

    public float method_19330() {
        return yaw;
    }

    public Quaternionf method_23767() {
        return rotation;
    }

    public class_1297 method_19331() {
        return field_18711;
    }

    public boolean isThirdPerson() {
        return thirdPerson;
    }
}
