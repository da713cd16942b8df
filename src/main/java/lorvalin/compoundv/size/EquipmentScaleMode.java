package lorvalin.compoundv.size;

/**
 * How held equipment scales when an entity changes size.
 */
public enum EquipmentScaleMode {
    SCALE_WITH_BODY,
    KEEP_WORLD_SCALE
}
