// Stand-in for the Paper/Bukkit API (stubs/): one block position of a world; reads and writes go to the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.dataAt(x, y, z).getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** Replaces the block with the material's default data; physics is not simulated. */
    public void setType(Material type, boolean applyPhysics) {
        world.putData(x, y, z, type.createBlockData());
    }

    /** A copy of the block's data. */
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.putData(x, y, z, data.clone());
    }

    public BlockState getState() {
        return StandInBlockState.of(this);
    }

    /** Snapshot or not, the state reads the same kept inventory, lines or delay. */
    public BlockState getState(boolean useSnapshot) {
        return getState();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(World.key(x, y, z)) * 31 + world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
