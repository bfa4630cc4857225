package net.lorletix.skyblock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Niveles de mejora comprados, por isla, en la tabla de mejoras. */
public class SqlUpgradeRepository implements UpgradeRepository {

    private final Database database;
    private final Plugin plugin;

    public SqlUpgradeRepository(Database database, Plugin plugin) {
        this.database = database;
        this.plugin = plugin;
    }

    @Override
    public Map<String, Integer> loadLevels(UUID islandId) {
        Map<String, Integer> levels = new LinkedHashMap<>();
        String sql = "SELECT upgrade_id, level FROM " + database.upgradesTable + " WHERE island_id = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, islandId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    levels.put(rs.getString("upgrade_id"), rs.getInt("level"));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the upgrades of island " + islandId, ex);
        }
        return levels;
    }

    @Override
    public void savePurchase(UUID islandId, String upgradeId, int level) {
        String sql = "INSERT INTO " + database.upgradesTable + " (island_id, upgrade_id, level) VALUES (?,?,?)"
                + " ON DUPLICATE KEY UPDATE level = VALUES(level), purchased_at = CURRENT_TIMESTAMP";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, islandId.toString());
            ps.setString(2, upgradeId);
            ps.setInt(3, level);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save upgrade " + upgradeId + " of island " + islandId, ex);
        }
    }
}
