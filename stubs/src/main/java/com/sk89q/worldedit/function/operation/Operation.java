// Stand-in for the WorldEdit API (stubs/): a piece of work on blocks, done when completed.
package com.sk89q.worldedit.function.operation;

public interface Operation {

    void apply();
}
