/*
 * Grants timed perks to players and loads the ones still running. grant upserts the expiry for a
 * player and perk, replacing any earlier expiry, so a re-grant resets the end time rather than
 * adding to it. loadActive returns perk ids mapped to their expiry in epoch seconds, keeping only
 * rows whose expiry is later than the database's NOW().
 */
package net.lorletix.skyblock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Perks temporales de los jugadores persistidos en la tabla de perks. */
public class SqlPlayerPerkRepository implements PlayerPerkRepository {

    private final Database database;
    private final Plugin plugin;

    public SqlPlayerPerkRepository(Database database, Plugin plugin) {
        this.database = database;
        this.plugin = plugin;
    }

    @Override
    public void grant(UUID playerId, String perkId, long expiresAtEpochSeconds) {
        String sql = "INSERT INTO " + database.perksTable
                + " (player_uuid, perk_id, expires_at) VALUES (?,?,?)"
                + " ON DUPLICATE KEY UPDATE expires_at = VALUES(expires_at)";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, perkId);
            // The epoch-second value becomes a Timestamp through Instant; loadActive converts it
            // back the same way, so whole seconds round-trip.
            ps.setTimestamp(3, Timestamp.from(Instant.ofEpochSecond(expiresAtEpochSeconds)));
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save perk " + perkId + " for " + playerId, ex);
        }
    }

    @Override
    public Map<String, Long> loadActive(UUID playerId) {
        // Keeps rows in the order the query returns them, which the query does not fix with ORDER
        // BY.
        Map<String, Long> active = new LinkedHashMap<>();
        // Solo los perks sin caducar, según la hora de la BD (NOW()).
        String sql = "SELECT perk_id, expires_at FROM " + database.perksTable
                + " WHERE player_uuid = ? AND expires_at > NOW()";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Expiry is returned in epoch seconds, matching the unit grant accepts.
                    active.put(rs.getString("perk_id"),
                            rs.getTimestamp("expires_at").toInstant().getEpochSecond());
                }
            }
        } catch (SQLException ex) {
            // Logged, not thrown: the caller gets the perks read before the failure, or an empty
            // map.
            plugin.getLogger().log(Level.SEVERE, "Could not load the active perks of " + playerId, ex);
        }
        return active;
    }
}
