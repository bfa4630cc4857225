// Stand-in for the Paper/Bukkit API (stubs/): the block data the stand-in hands out, of the kind the material
// has: crops are Ageable, leaves are Leaves, logs and the nether portal are Orientable, the end portal frame
// is an EndPortalFrame, every other block is plain.
package org.bukkit.block.data;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.data.type.EndPortalFrame;
import org.bukkit.block.data.type.Leaves;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public class StandInBlockData implements BlockData {
    private final Material material;

    protected StandInBlockData(Material material) {
        this.material = material;
    }

    /** Default data of the material's kind. */
    public static BlockData of(Material material) {
        int maxAge = maxAge(material);
        if (maxAge > 0) return new AgeData(material, maxAge);
        if (Tag.LEAVES.isTagged(material)) return new LeavesData(material);
        if (material == Material.NETHER_PORTAL) return new AxisData(material, EnumSet.of(Axis.X, Axis.Z));
        if (Tag.LOGS.isTagged(material) || material == Material.BASALT || material == Material.POLISHED_BASALT
                || material == Material.HAY_BLOCK || material == Material.BONE_BLOCK
                || material == Material.QUARTZ_PILLAR || material == Material.PURPUR_PILLAR) {
            return new AxisData(material, EnumSet.allOf(Axis.class));
        }
        if (material == Material.END_PORTAL_FRAME) return new FrameData(material);
        // The kinds come from a fixed list here: any other material, such as stairs or a door,
        // gets plain data with no properties, whereas in Bukkit createBlockData gives every
        // property the block really has.
        return new StandInBlockData(material);
    }

    private static int maxAge(Material material) {
        return switch (material) {
            case WHEAT, CARROTS, POTATOES, MELON_STEM, PUMPKIN_STEM -> 7;
            case BEETROOTS, NETHER_WART, SWEET_BERRY_BUSH, FROSTED_ICE -> 3;
            case SUGAR_CANE, CACTUS, FIRE -> 15;
            case COCOA -> 2;
            case BAMBOO, TORCHFLOWER_CROP -> 1;
            case PITCHER_CROP -> 4;
            case CHORUS_FLOWER -> 5;
            case KELP, CAVE_VINES -> 25;
            default -> 0;
        };
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(toString(), o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "minecraft:" + material.name().toLowerCase();
    }

    static class AgeData extends StandInBlockData implements Ageable {
        private final int maximumAge;
        private int age;

        AgeData(Material material, int maximumAge) {
            super(material);
            this.maximumAge = maximumAge;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximumAge) throw new IllegalArgumentException("age " + age + " outside 0.." + maximumAge);
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }

        @Override
        public String toString() {
            return super.toString() + "[age=" + age + "]";
        }
    }

    static class LeavesData extends StandInBlockData implements Leaves {
        private int distance = 7;
        private boolean persistent;

        LeavesData(Material material) {
            super(material);
        }

        @Override
        public int getDistance() {
            return distance;
        }

        @Override
        public void setDistance(int distance) {
            if (distance < 1 || distance > 7) throw new IllegalArgumentException("distance " + distance + " outside 1..7");
            this.distance = distance;
        }

        @Override
        public boolean isPersistent() {
            return persistent;
        }

        @Override
        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }

        @Override
        public String toString() {
            return super.toString() + "[distance=" + distance + ",persistent=" + persistent + "]";
        }
    }

    static class AxisData extends StandInBlockData implements Orientable {
        private final Set<Axis> axes;
        private Axis axis;

        AxisData(Material material, Set<Axis> axes) {
            super(material);
            this.axes = axes;
            this.axis = axes.contains(Axis.Y) ? Axis.Y : Axis.X;
        }

        @Override
        public void setAxis(Axis axis) {
            if (!axes.contains(axis)) throw new IllegalArgumentException("axis " + axis + " not allowed");
            this.axis = axis;
        }

        @Override
        public String toString() {
            return super.toString() + "[axis=" + axis.name().toLowerCase() + "]";
        }
    }

    /**
     * Only the eye is kept in this stub, unlike Bukkit, where end portal frame data is also
     * Directional and carries a facing.
     */
    static class FrameData extends StandInBlockData implements EndPortalFrame {
        private boolean eye;

        FrameData(Material material) {
            super(material);
        }

        @Override
        public void setEye(boolean eye) {
            this.eye = eye;
        }

        @Override
        public String toString() {
            return super.toString() + "[eye=" + eye + "]";
        }
    }
}
