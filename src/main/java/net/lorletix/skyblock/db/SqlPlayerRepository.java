package net.lorletix.skyblock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Datos de cada jugador persistidos en la tabla de jugadores. */
public class SqlPlayerRepository implements PlayerRepository {

    private final Database database;
    private final Plugin plugin;

    public SqlPlayerRepository(Database database, Plugin plugin) {
        this.database = database;
        this.plugin = plugin;
    }

    @Override
    public void upsert(UUID uuid, String name) {
        String sql = "INSERT INTO " + database.playersTable
                + " (uuid, username, last_seen) VALUES (?,?,CURRENT_TIMESTAMP)"
                + " ON DUPLICATE KEY UPDATE username = VALUES(username), last_seen = CURRENT_TIMESTAMP";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save player " + uuid, ex);
        }
    }

    @Override
    public boolean loadScoreboardEnabled(UUID uuid, boolean defaultValue) {
        String sql = "SELECT scoreboard_enabled FROM " + database.playersTable + " WHERE uuid = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBoolean(1) : defaultValue;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the scoreboard preference of " + uuid, ex);
            return defaultValue;
        }
    }

    @Override
    public void saveScoreboardEnabled(UUID uuid, boolean enabled) {
        String sql = "UPDATE " + database.playersTable + " SET scoreboard_enabled = ? WHERE uuid = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setBoolean(1, enabled);
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the scoreboard preference of " + uuid, ex);
        }
    }

    @Override
    public DeleteHistory loadDeleteHistory(UUID uuid) {
        String sql = "SELECT island_deletions, last_delete_at FROM " + database.playersTable + " WHERE uuid = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new DeleteHistory(rs.getInt(1), rs.getLong(2)) : DeleteHistory.NONE;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the delete history of " + uuid, ex);
            return DeleteHistory.NONE;
        }
    }

    @Override
    public void saveDeleteHistory(UUID uuid, DeleteHistory history) {
        String sql = "UPDATE " + database.playersTable
                + " SET island_deletions = ?, last_delete_at = ? WHERE uuid = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, history.deletions());
            ps.setLong(2, history.lastDeleteAt());
            ps.setString(3, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the delete history of " + uuid, ex);
        }
    }
}
