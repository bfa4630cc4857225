// Stand-in for the WorldEdit API (stubs/): the box of positions between two corners, both included.
package com.sk89q.worldedit.regions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sk89q.worldedit.math.BlockVector3;

public class Region implements Iterable<BlockVector3> {

    private final BlockVector3 min;
    private final BlockVector3 max;

    public Region(BlockVector3 min, BlockVector3 max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public Iterator<BlockVector3> iterator() {
        // All positions are built before iterating, while WorldEdit's cuboid region iterator
        // yields them lazily.
        List<BlockVector3> positions = new ArrayList<>();
        for (int x = min.x(); x <= max.x(); x++) {
            for (int y = min.y(); y <= max.y(); y++) {
                for (int z = min.z(); z <= max.z(); z++) {
                    positions.add(BlockVector3.at(x, y, z));
                }
            }
        }
        return positions.iterator();
    }
}
