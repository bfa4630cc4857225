package net.lorletix.skyblock.missions;

/**
 * Estado de una misión para un ámbito concreto (isla o jugador).
 *
 * @param progress     Unidades acumuladas hacia el siguiente nivel.
 * @param level        Nivel ya alcanzado (maxLevel si ya completada).
 * @param completed    Si la misión ya alcanzó su nivel máximo.
 */
public record MissionProgress(int progress, int level, boolean completed) {

    /**
     * Shared zero state, also returned when an island mission is paused because the player has no
     * island.
     */
    public static final MissionProgress NONE = new MissionProgress(0, 0, false);
}
