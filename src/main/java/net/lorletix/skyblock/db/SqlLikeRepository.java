/*
 * Records one like per player and island and counts them. toggle looks the pair up and then
 * deletes or inserts it on the same connection, returning whether a like now exists. countFor
 * counts the island's rows. SQL errors are logged and reported as false or zero rather than
 * thrown.
 */
package net.lorletix.skyblock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Votos "me gusta" persistidos en la tabla de likes: un voto por jugador e isla. */
public class SqlLikeRepository implements LikeRepository {

    private final Database database;
    private final Plugin plugin;

    public SqlLikeRepository(Database database, Plugin plugin) {
        this.database = database;
        this.plugin = plugin;
    }

    /**
     * Returns true when the call added a like and false when it removed one. An SQL error also
     * returns false, so false alone does not prove a like was removed.
     */
    @Override
    public boolean toggle(UUID islandId, UUID playerId) {
        String selectSql = "SELECT 1 FROM " + database.likesTable + " WHERE island_id = ? AND player_uuid = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement select = conn.prepareStatement(selectSql)) {
            select.setString(1, islandId.toString());
            select.setString(2, playerId.toString());
            boolean exists;
            try (ResultSet rs = select.executeQuery()) {
                // Any matching row means the player has already liked the island; the result set
                // is closed before the delete or insert runs.
                exists = rs.next();
            }
            // The second call for the same pair lands here and removes the like added by the
            // first.
            if (exists) {
                try (PreparedStatement delete = conn.prepareStatement(
                        "DELETE FROM " + database.likesTable + " WHERE island_id = ? AND player_uuid = ?")) {
                    delete.setString(1, islandId.toString());
                    delete.setString(2, playerId.toString());
                    delete.executeUpdate();
                }
                return false;
            }
            // Only reached when no row was found, so this insert adds the first like for the pair.
            try (PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO " + database.likesTable + " (island_id, player_uuid) VALUES (?,?)")) {
                insert.setString(1, islandId.toString());
                insert.setString(2, playerId.toString());
                insert.executeUpdate();
            }
            return true;
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not update the like of island " + islandId, ex);
            return false;
        }
    }

    @Override
    public int countFor(UUID islandId) {
        String sql = "SELECT COUNT(*) FROM " + database.likesTable + " WHERE island_id = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, islandId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row; the fallback to 0 covers only an empty result.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not count the likes of island " + islandId, ex);
            return 0;
        }
    }
}
