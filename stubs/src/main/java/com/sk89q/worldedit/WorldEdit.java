// Stand-in for the WorldEdit API (stubs/): the entry point that hands out edit sessions.
package com.sk89q.worldedit;

public final class WorldEdit {

    private static final WorldEdit INSTANCE = new WorldEdit();

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public EditSessionBuilder newEditSessionBuilder() {
        return new EditSessionBuilder();
    }
}
