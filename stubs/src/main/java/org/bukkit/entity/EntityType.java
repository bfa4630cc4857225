// Stand-in for the Paper/Bukkit API (stubs/): the kinds of entity, with what kind of stand-in entity each spawns as.
package org.bukkit.entity;

import org.bukkit.Location;

public enum EntityType {
    PLAYER(Kind.OTHER), ITEM(Kind.OTHER), ARROW(Kind.OTHER), EXPERIENCE_ORB(Kind.OTHER), PRIMED_TNT(Kind.OTHER),
    ZOMBIE(Kind.MONSTER), SKELETON(Kind.MONSTER), CREEPER(Kind.MONSTER), SPIDER(Kind.MONSTER),
    ENDERMAN(Kind.MONSTER), WITCH(Kind.MONSTER), BLAZE(Kind.MONSTER), SLIME(Kind.LIVING),
    COW(Kind.ANIMAL), PIG(Kind.ANIMAL), SHEEP(Kind.ANIMAL), CHICKEN(Kind.ANIMAL), RABBIT(Kind.ANIMAL),
    HORSE(Kind.ANIMAL), WOLF(Kind.ANIMAL), VILLAGER(Kind.LIVING), IRON_GOLEM(Kind.LIVING), ARMOR_STAND(Kind.LIVING);

    private enum Kind { OTHER, LIVING, MONSTER, ANIMAL }

    private final Kind kind;

    EntityType(Kind kind) {
        this.kind = kind;
    }

    /** A new mob of this type at the location; players and items are made otherwise. */
    public Entity spawn(Location location) {
        return switch (kind) {
            case MONSTER -> new StandInMobs.HostileMob(this, location);
            case ANIMAL -> this == SHEEP ? new StandInMobs.SheepMob(location) : new StandInMobs.AnimalMob(this, location);
            case LIVING -> new LivingEntity(this, location);
            case OTHER -> throw new IllegalArgumentException("Cannot spawn " + this);
        };
    }
}
