package net.lorletix.skyblock.db;

import java.util.UUID;

/** Almacenamiento de los datos persistentes de cada jugador. */
public interface PlayerRepository {

    /** Guarda o actualiza el registro del jugador. */
    void upsert(UUID uuid, String name);

    /** Preferencia de la tarjeta lateral; {@code defaultValue} si no consta. */
    boolean loadScoreboardEnabled(UUID uuid, boolean defaultValue);

    void saveScoreboardEnabled(UUID uuid, boolean enabled);

    DeleteHistory loadDeleteHistory(UUID uuid);

    void saveDeleteHistory(UUID uuid, DeleteHistory history);

    /**
     * Histórico de borrados de isla de un jugador: cuántos ha hecho y cuándo fue el último.
     */
    record DeleteHistory(int deletions, long lastDeleteAt) {
        /**
         * Zero deletions and a last-delete time of 0: a history with no deletion recorded.
         */
        public static final DeleteHistory NONE = new DeleteHistory(0, 0L);
    }
}
