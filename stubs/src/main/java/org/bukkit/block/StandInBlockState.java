// Stand-in for the Paper/Bukkit API (stubs/): the block states the stand-in hands out, chosen by material:
// containers share the inventory the world keeps for the block; signs and spawners copy their kept
// values and write them back on update.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public class StandInBlockState implements BlockState {
    protected final Block block;
    private BlockData data;

    protected StandInBlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    /** The state of the block, of the kind its material has. */
    public static BlockState of(Block block) {
        Material type = block.getType();
        String name = type.name();
        if (name.endsWith("_SIGN")) return new SignState(block);
        if (type == Material.SPAWNER) return new SpawnerState(block);
        int size = containerSize(type);
        return size > 0 ? new ContainerState(block, size) : new StandInBlockState(block);
    }

    private static int containerSize(Material type) {
        return switch (type) {
            case CHEST, TRAPPED_CHEST, BARREL, SHULKER_BOX -> 27;
            case FURNACE, BLAST_FURNACE, SMOKER -> 3;
            case HOPPER, BREWING_STAND -> 5;
            case DISPENSER, DROPPER -> 9;
            default -> type.name().endsWith("_SHULKER_BOX") ? 27 : 0;
        };
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        this.data = data.clone();
    }

    @Override
    public void setType(Material type) {
        this.data = type.createBlockData();
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data, applyPhysics);
        writeTile();
        return true;
    }

    /** Writes the kept values of a block entity back to the world. */
    protected void writeTile() {
    }

    protected Object tile() {
        return block.getWorld().tileAt(block.getX(), block.getY(), block.getZ());
    }

    protected void putTile(Object tile) {
        block.getWorld().putTile(block.getX(), block.getY(), block.getZ(), tile);
    }

    /** A chest, barrel, furnace, hopper...: the inventory lives as long as the block keeps its material. */
    static class ContainerState extends StandInBlockState implements Container {
        private final Inventory inventory;

        ContainerState(Block block, int size) {
            super(block);
            Inventory kept = (Inventory) tile();
            if (kept == null) {
                kept = new Inventory(this, size, block.getType().name());
                putTile(kept);
            }
            this.inventory = kept;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    static class SignState extends StandInBlockState implements Sign {
        private final String[] lines;

        SignState(Block block) {
            super(block);
            String[] kept = (String[]) tile();
            this.lines = kept == null ? new String[] {"", "", "", ""} : kept.clone();
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line == null ? "" : line;
        }

        @Override
        protected void writeTile() {
            putTile(lines.clone());
        }
    }

    static class SpawnerState extends StandInBlockState implements CreatureSpawner {
        private int delay = 20;

        SpawnerState(Block block) {
            super(block);
            if (tile() instanceof Integer kept) delay = kept;
        }

        @Override
        public int getDelay() {
            return delay;
        }

        @Override
        public void setDelay(int delay) {
            this.delay = delay;
        }

        @Override
        protected void writeTile() {
            putTile(delay);
        }
    }
}
