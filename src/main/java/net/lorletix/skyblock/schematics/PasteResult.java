package net.lorletix.skyblock.schematics;

/**
 * Result of pasting a schematic: the bounding box of the pasted (non-air)
 * content in world coordinates.
 */
public record PasteResult(boolean success,
                          int minX, int minY, int minZ,
                          int maxX, int maxY, int maxZ) {

    /**
     * The coordinates are all zero here, so check success before reading the bounds.
     */
    public static PasteResult failure() {
        return new PasteResult(false, 0, 0, 0, 0, 0, 0);
    }
}
