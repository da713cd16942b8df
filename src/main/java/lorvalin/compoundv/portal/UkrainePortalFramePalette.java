package lorvalin.compoundv.portal;

/** Colour rule for the rows of the portal frame. */
final class UkrainePortalFramePalette {
    private UkrainePortalFramePalette() {
    }

    /** The lower half of the frame, counted from the bottom row, is yellow. */
    static boolean isYellow(int frameY, int outerHeight) {
        // Uses integer division: an outerHeight of 5 makes rows 0 and 1 yellow.
        return frameY < outerHeight / 2;
    }
}
