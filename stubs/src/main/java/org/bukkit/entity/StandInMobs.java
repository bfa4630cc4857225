// Stand-in for the Paper/Bukkit API (stubs/): the mobs World.spawnEntity makes: hostile mobs, animals and sheep.
package org.bukkit.entity;

import org.bukkit.Location;

public final class StandInMobs {
    private StandInMobs() {
    }

    public static class HostileMob extends LivingEntity implements Monster {
        public HostileMob(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class AnimalMob extends LivingEntity implements Animals {
        public AnimalMob(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class SheepMob extends AnimalMob implements Sheep {
        public SheepMob(Location location) {
            super(EntityType.SHEEP, location);
        }
    }
}
