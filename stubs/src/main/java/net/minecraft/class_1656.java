// Stand-in for the game's PlayerAbilities (Minecraft 1.20.1, intermediary name class_1656).
package net.minecraft;

public class class_1656 {
    public boolean field_7480;
    public boolean field_7479;
    public boolean field_7478;
    public boolean field_7477;
    public boolean field_7476 = true;
    private float flySpeed = 0.05F;
    private float walkSpeed = 0.1F;

    public class_1656() {}

    public float method_7252() { return flySpeed; }
    public void method_7248(float flySpeed) { this.flySpeed = flySpeed; }
    public float method_7253() { return walkSpeed; }
    public void method_7250(float walkSpeed) { this.walkSpeed = walkSpeed; }

    /**
     * Writes flat keys into the given compound; Minecraft's wraps them in an "abilities" compound
     * it adds itself, and reads them back from there.
     */
    public void method_7251(class_2487 nbt) {
        nbt.method_10556("invulnerable", field_7480);
        nbt.method_10556("flying", field_7479);
        nbt.method_10556("mayfly", field_7478);
        nbt.method_10556("instabuild", field_7477);
        nbt.method_10556("mayBuild", field_7476);
        nbt.method_10548("flySpeed", flySpeed);
        nbt.method_10548("walkSpeed", walkSpeed);
    }

    public void method_7249(class_2487 nbt) {
        field_7480 = nbt.method_10577("invulnerable");
        field_7479 = nbt.method_10577("flying");
        field_7478 = nbt.method_10577("mayfly");
        field_7477 = nbt.method_10577("instabuild");
        if (nbt.method_10545("mayBuild")) field_7476 = nbt.method_10577("mayBuild");
        if (nbt.method_10545("flySpeed")) flySpeed = nbt.method_10583("flySpeed");
        if (nbt.method_10545("walkSpeed")) walkSpeed = nbt.method_10583("walkSpeed");
    }
}
