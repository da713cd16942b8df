package lorvalin.compoundv.customization;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One immutable customization value of a fixed type. Values compare by type and content, so a
 * value equal to an option's default can be recognised and dropped.
 */
public final class CustomizationValue {
    /**
     * Names are saved to NBT and sent on the network, so renaming a constant makes stored values
     * of that type unreadable.
     */
    public enum Type {
        BOOLEAN,
        INTEGER,
        DECIMAL,
        COLOR,
        STRING,
        CHOICE,
        STRING_LIST
    }

    private final Type type;
    private final Object value;

    private CustomizationValue(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static CustomizationValue ofBoolean(boolean value) {
        return new CustomizationValue(Type.BOOLEAN, value);
    }

    public static CustomizationValue ofInteger(int value) {
        return new CustomizationValue(Type.INTEGER, value);
    }

    public static CustomizationValue ofDecimal(double value) {
        return new CustomizationValue(Type.DECIMAL, value);
    }

    /**
     * Only the 24 RGB bits are kept, so an alpha byte never makes two colours differ.
     */
    public static CustomizationValue ofColor(int rgb) {
        return new CustomizationValue(Type.COLOR, rgb & 0xFFFFFF);
    }

    /** Null becomes the empty string. */
    public static CustomizationValue ofString(String value) {
        return new CustomizationValue(Type.STRING, value == null ? "" : value);
    }

    /** Null becomes the empty string. */
    public static CustomizationValue ofChoice(String choice) {
        return new CustomizationValue(Type.CHOICE, choice == null ? "" : choice);
    }

    /**
     * The list is copied, and null entries become empty strings.
     */
    public static CustomizationValue ofStringList(List<String> values) {
        List<String> copy = new ArrayList<>();
        if (values != null) {
            for (String entry : values) {
                copy.add(entry == null ? "" : entry);
            }
        }
        return new CustomizationValue(Type.STRING_LIST, List.copyOf(copy));
    }

    public Type type() {
        return type;
    }

    public boolean asBoolean() {
        return (Boolean) expect(Type.BOOLEAN);
    }

    public int asInteger() {
        return (Integer) expect(Type.INTEGER);
    }

    public double asDecimal() {
        return (Double) expect(Type.DECIMAL);
    }

    public int asColor() {
        return (Integer) expect(Type.COLOR);
    }

    /**
     * Both STRING and CHOICE values are read as text.
     */
    public String asString() {
        if (type != Type.STRING && type != Type.CHOICE) {
            throw new IllegalStateException("Customization value of type " + type + " is not text");
        }
        return (String) value;
    }

    @SuppressWarnings("unchecked")
    public List<String> asStringList() {
        return (List<String>) expect(Type.STRING_LIST);
    }

    private Object expect(Type expected) {
        if (type != expected) {
            throw new IllegalStateException("Customization value of type " + type + " read as " + expected);
        }
        return value;
    }

    /**
     * Decimals compare with Double.equals, so NaN equals NaN and 0.0 differs from -0.0.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CustomizationValue that
                && type == that.type && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
