/*
 * Reads and writes mission progress rows keyed by scope type, scope id and mission storage id.
 * loadProgress returns the stored progress, level and completed flag, or MissionProgress.NONE when
 * no row exists or the query fails. saveProgress upserts the row and records the completion time
 * the first time the mission is saved as completed.
 */
package net.lorletix.skyblock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import net.lorletix.skyblock.missions.MissionProgress;

import org.bukkit.plugin.Plugin;

/** Progreso de las misiones respaldado por MySQL/MariaDB vía {@link Database}. */
public class SqlMissionRepository implements MissionRepository {

    private final Database database;
    private final Plugin plugin;

    public SqlMissionRepository(Database database, Plugin plugin) {
        this.database = database;
        this.plugin = plugin;
    }

    /**
     * A missing row and a failed query both return NONE, so callers cannot tell them apart.
     */
    @Override
    public MissionProgress loadProgress(String scopeType, String scopeId, String storageId) {
        String sql = "SELECT progress, level, completed FROM " + database.missionsTable
                + " WHERE scope_type = ? AND scope_id = ? AND mission_id = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, scopeType);
            ps.setString(2, scopeId);
            ps.setString(3, storageId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new MissionProgress(rs.getInt("progress"), rs.getInt("level"),
                            rs.getBoolean("completed"));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the progress of mission " + storageId, ex);
        }
        return MissionProgress.NONE;
    }

    @Override
    public void saveProgress(String scopeType, String scopeId, String storageId,
            int progress, int level, boolean completed) {
        // The completion time is written as SQL text, not as a parameter, so there are always six
        // placeholders. On insert, completed_at is set only when completed is true. On update,
        // COALESCE keeps an earlier timestamp, so re-saving a finished mission does not move its
        // time. A save with completed false adds no completed_at clause, so any stored time is
        // kept.
        String sql = "INSERT INTO " + database.missionsTable
                + " (scope_type, scope_id, mission_id, progress, level, completed, completed_at)"
                + " VALUES (?,?,?,?,?,?, " + (completed ? "CURRENT_TIMESTAMP" : "NULL") + ")"
                + " ON DUPLICATE KEY UPDATE progress = VALUES(progress), level = VALUES(level),"
                + " completed = VALUES(completed)"
                + (completed ? ", completed_at = COALESCE(completed_at, CURRENT_TIMESTAMP)" : "");
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, scopeType);
            ps.setString(2, scopeId);
            ps.setString(3, storageId);
            ps.setInt(4, progress);
            ps.setInt(5, level);
            ps.setBoolean(6, completed);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save the progress of mission " + storageId, ex);
        }
    }
}
