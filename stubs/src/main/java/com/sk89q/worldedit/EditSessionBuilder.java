// Stand-in for the WorldEdit API (stubs/): builds an edit session for one world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.world.World;

public class EditSessionBuilder {

    private World world;

    public EditSessionBuilder world(World world) {
        this.world = world;
        return this;
    }

    public EditSession build() {
        return new EditSession(BukkitAdapter.adapt(world));
    }
}
