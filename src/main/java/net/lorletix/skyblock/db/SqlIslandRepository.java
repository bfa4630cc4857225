/*
 * Loads and saves islands, their members and their keyed settings through the island, member and
 * settings tables named by the shared Database. loadAll builds an Island from each island row. It
 * then attaches members with one query per island, and applies every settings row through a single
 * query, so islands exist before anything is attached to them. saveIsland runs in one transaction:
 * it deletes other rows that hold the same owner or slot, then writes the island row and the
 * owner's member row. Settings and other members are written separately by saveSetting and
 * addMember. A read error on the island rows aborts the load; other SQL failures are logged and
 * the method returns normally.
 */
package net.lorletix.skyblock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandFlag;
import net.lorletix.skyblock.island.IslandTimeMode;
import net.lorletix.skyblock.island.IslandWeatherMode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Implementación respaldada por MySQL/MariaDB vía {@link Database}. */
public class SqlIslandRepository implements IslandRepository {

    /**
     * Reserved setting keys start with '@', a character no IslandFlag constant name can contain,
     * so they never collide with flag keys stored under enum names.
     */
    public static final String KEY_TIME_MODE = "@time-mode";
    public static final String KEY_WEATHER_MODE = "@weather-mode";
    public static final String KEY_HOME = "@home";
    public static final String KEY_WARP = "@warp";
    /**
     * KEY_BLOCKS and KEY_BOOST are prefixes ending in ':'. The rest of the key after the prefix is
     * a material name or a boost id.
     */
    public static final String KEY_BLOCKS = "@blocks:";
    public static final String KEY_BOOST = "@boost:";

    /**
     * Supplies connections and table names; each public method opens its own connection, while the
     * private helpers that take a Connection reuse the caller's.
     */
    private final Database database;
    /**
     * Used only for its logger.
     */
    private final Plugin plugin;

    public SqlIslandRepository(Database database, Plugin plugin) {
        this.database = database;
        this.plugin = plugin;
    }

    @Override
    public List<Island> loadAll() {
        List<Island> islands = new ArrayList<>();
        String sql = "SELECT id, owner_uuid, world, x, y, z, radius, slot, bank_balance,"
                + " points, visits_allowed, generator_level, max_members FROM "
                + database.islandsTable;

        // The island rows are read and the result set is closed before members and settings are
        // loaded, so those later queries never run while this cursor is open.
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString("id"));
                UUID owner = UUID.fromString(rs.getString("owner_uuid"));
                // Bukkit.getWorld returns null when no world with that name is loaded, so a centre
                // can carry a null world; applyHome and applyWarp check for that before building
                // locations.
                World world = Bukkit.getWorld(rs.getString("world"));
                Location center = new Location(world, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"));
                int radius = rs.getInt("radius");
                int slot = rs.getInt("slot");

                // The constructor takes identity and geometry; the remaining columns are applied
                // through setters.
                Island island = new Island(id, owner, center, radius, slot);
                island.setBankBalance(rs.getDouble("bank_balance"));
                island.setPoints(rs.getLong("points"));
                island.setVisitsAllowed(rs.getBoolean("visits_allowed"));
                island.setGeneratorLevel(rs.getInt("generator_level"));
                island.setMaxMembers(rs.getInt("max_members"));
                islands.add(island);
            }
        } catch (SQLException ex) {
            // A partial list would let the start go on without some islands, so it stops here.
            throw new IllegalStateException("Could not load the islands from the database", ex);
        }

        // Members cost one query per island, while settings are fetched for all islands at once.
        for (Island island : islands) {
            loadMembers(island);
        }
        loadSettings(islands);

        plugin.getLogger().info("Loaded " + islands.size() + " islands from the database.");
        return islands;
    }

    /**
     * Carga de una sola consulta todos los ajustes de las islas ya cargadas y los aplica:
     * flags ({@code true}/{@code false} como claves enum), modos de hora y de weather
     * ({@code @time-mode}/{@code @weather-mode}), punto de casa ({@code @home}), punto de visita
     * ({@code @warp}), contadores de bloques ({@code @blocks:<material>}) y caducidad de los
     * boosts ({@code @boost:<id>}).
     */
    private void loadSettings(List<Island> islands) {
        // With no islands there is nothing to match, so the settings query is skipped.
        if (islands.isEmpty()) {
            return;
        }
        // Indexing by id lets each settings row find its island directly; rows whose id is not in
        // the list are skipped below.
        Map<UUID, Island> byId = new HashMap<>();
        for (Island island : islands) {
            byId.put(island.getId(), island);
        }
        String sql = "SELECT island_id, setting_key, setting_value FROM " + database.settingsTable;
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Island island = byId.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) {
                    continue;
                }
                applySetting(island, rs.getString("setting_key"), rs.getString("setting_value"));
            }
        } catch (SQLException ex) {
            // Logged, not thrown: islands keep whatever settings were applied before the error and
            // load continues.
            plugin.getLogger().log(Level.SEVERE, "Could not load the island settings", ex);
        }
    }

    /** Aplica un ajuste persistido a la isla. Las claves que ya no existen se ignoran. */
    private void applySetting(Island island, String key, String value) {
        // The exact '@' keys are tested first, then the two prefixes. Only a key matching none of
        // them is tried as a flag name, so an unknown '@' key always ends in the ignored flag
        // branch.
        if (KEY_TIME_MODE.equals(key)) {
            // The stored name is resolved with VANILLA passed as the fallback mode.
            island.setTimeMode(IslandTimeMode.fromName(value, IslandTimeMode.VANILLA));
            return;
        }
        if (KEY_WEATHER_MODE.equals(key)) {
            island.setWeatherMode(IslandWeatherMode.fromName(value, IslandWeatherMode.VANILLA));
            return;
        }
        if (KEY_HOME.equals(key)) {
            applyHome(island, value);
            return;
        }
        if (KEY_WARP.equals(key)) {
            applyWarp(island, value);
            return;
        }
        if (key.startsWith(KEY_BLOCKS)) {
            // The material name is the text after the prefix; a name matchMaterial does not
            // recognise gives null and the row is dropped without touching the count.
            Material material = Material.matchMaterial(key.substring(KEY_BLOCKS.length()));
            if (material != null) {
                try {
                    // The value is trimmed first, so ' 12 ' sets a count of 12; text that is not
                    // an integer leaves the count unchanged.
                    island.setBlockCount(material, Integer.parseInt(value.trim()));
                } catch (NumberFormatException ignored) {
                    // valor corrupto: se ignora
                }
            }
            return;
        }
        if (key.startsWith(KEY_BOOST)) {
            try {
                // The boost id is the key text after '@boost:'. The value is parsed as a long and
                // passed to setBoostExpiry.
                island.setBoostExpiry(key.substring(KEY_BOOST.length()), Long.parseLong(value.trim()));
            } catch (NumberFormatException ignored) {
                // fila corrupta: se ignora
            }
            return;
        }
        try {
            // valueOf throws IllegalArgumentException for names that are not IslandFlag constants,
            // which is caught. Boolean.parseBoolean gives true only for 'true' in any letter case,
            // so any other stored value sets the flag to false.
            island.setFlag(IslandFlag.valueOf(key), Boolean.parseBoolean(value));
        } catch (IllegalArgumentException ignored) {
            // flag desconocido: se ignora
        }
    }

    /** Restaura el punto de visita ({@code x;y;z;yaw;pitch}); sin valor, lo quita. */
    private void applyWarp(Island island, String value) {
        // A null or blank value clears the visitor point rather than leaving an old one.
        if (value == null || value.isBlank()) {
            island.setWarp(null);
            return;
        }
        // Five or more ';' parts are accepted and extra parts are ignored. Fewer parts, or an
        // unloaded world, return without changing the warp. For example, '10.5;64;-3;90;0' gives
        // (10.5, 64, -3) with yaw 90 and pitch 0.
        String[] parts = value.split(";");
        if (parts.length < 5 || island.getCenter().getWorld() == null) {
            return;
        }
        try {
            island.setWarp(new Location(island.getCenter().getWorld(),
                    Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Float.parseFloat(parts[3]),
                    Float.parseFloat(parts[4])));
        } catch (NumberFormatException ex) {
            // Any non-numeric part logs a warning and leaves the warp unchanged.
            plugin.getLogger().warning("The saved visitor point of island " + island.getId()
                    + " is unreadable (\"" + value + "\"): ignored.");
        }
    }

    /**
     * Restores the home from 'x;y;z;yaw;pitch;flag' and requires exactly six parts, unlike the
     * warp, which accepts five or more. The home counts as customized only when the sixth part is
     * exactly '1': '1;65;2;0;0;1' is customized, while a sixth part of '0' or 'true' is not. A
     * malformed value, an unloaded world or an unparsable number all leave the home unchanged.
     */
    private void applyHome(Island island, String value) {
        String[] parts = value.split(";");
        if (parts.length != 6) {
            plugin.getLogger().warning("The saved home of island " + island.getId()
                    + " is unreadable (\"" + value + "\"): using the island centre.");
            return;
        }
        // A Location needs the island's world, and a null world here comes from loadAll failing to
        // resolve the stored world name.
        if (island.getCenter().getWorld() == null) {
            plugin.getLogger().warning("The saved home of island " + island.getId()
                    + " was ignored: the island world is not loaded.");
            return;
        }
        try {
            double x = Double.parseDouble(parts[0]);
            double y = Double.parseDouble(parts[1]);
            double z = Double.parseDouble(parts[2]);
            float yaw = Float.parseFloat(parts[3]);
            float pitch = Float.parseFloat(parts[4]);
            boolean customized = "1".equals(parts[5]);
            Location home = new Location(island.getCenter().getWorld(), x, y, z, yaw, pitch);
            island.setHome(home, customized);
        } catch (NumberFormatException ignored) {
            // valor ilegible: se ignora
        }
    }

    /**
     * Reads one island's member rows on a fresh connection.
     */
    private void loadMembers(Island island) {
        String sql = "SELECT player_uuid, role_id FROM " + database.membersTable + " WHERE island_id = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, island.getId().toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID member = UUID.fromString(rs.getString("player_uuid"));
                    // The owner's own row, written by saveIsland with role 'owner', is skipped, so
                    // setRole is called only for other players.
                    if (!member.equals(island.getOwner())) {
                        island.setRole(member, rs.getString("role_id"));
                    }
                }
            }
        } catch (SQLException ex) {
            // Logged, not thrown: the island keeps the members read before the failure.
            plugin.getLogger().log(Level.SEVERE,
                    "Could not load the members of island " + island.getId(), ex);
        }
    }

    @Override
    public void saveIsland(Island island) {
        // Borra antes las filas viejas con el mismo dueño o slot y guarda la isla y su dueño,
        // todo en una transacción para que el borrado no quede colgado si el guardado falla.
        try (Connection conn = database.getConnection()) {
            // The previous auto-commit mode is restored in the finally block, so the connection
            // leaves this method in the mode it arrived in, whether the save commits or rolls
            // back.
            boolean previousAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                // The order matters: stale rows are deleted before the insert, so the insert does
                // not meet the unique keys those rows held.
                clearStaleRows(conn, island);
                upsertIslandRow(conn, island);
                upsertMemberRow(conn, island.getId(), island.getOwner(), "owner");
                conn.commit();
            } catch (SQLException ex) {
                // Rollback also restores any rows the stale-row delete removed. The exception is
                // then rethrown to the outer catch, which only logs it, so callers are not told
                // the save failed.
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(previousAutoCommit);
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save island " + island.getId(), ex);
        }
    }

    /**
     * Borra las filas de otras islas (id distinto) con el mismo dueño o slot que no llegaron a
     * borrarse, para liberar las claves únicas.
     */
    private void clearStaleRows(Connection conn, Island island) throws SQLException {
        // Rows with this island's own id are excluded, so a re-save never deletes itself. A row
        // matches if either its owner or its slot collides: for an island in slot 3, another
        // island's row in slot 3 is removed even with a different owner.
        String sql = "DELETE FROM " + database.islandsTable + " WHERE (owner_uuid = ? OR slot = ?) AND id <> ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, island.getOwner().toString());
            ps.setInt(2, island.getSlot());
            ps.setString(3, island.getId().toString());
            // The count is used only for the log message.
            int removed = ps.executeUpdate();
            if (removed > 0) {
                plugin.getLogger().info("Island " + island.getId() + ": removed the row of " + removed
                        + " earlier island with the same owner or slot, which had not been deleted yet.");
            }
        }
    }

    /** Upsert de la fila de la isla (misma conexión que el resto del guardado). */
    private void upsertIslandRow(Connection conn, Island island) throws SQLException {
        // On a duplicate key, id, owner_uuid and slot keep their stored values; only world,
        // position, radius, balance, points, visits, generator level and member cap are refreshed.
        String sql = "INSERT INTO " + database.islandsTable
                + " (id, owner_uuid, world, x, y, z, radius, slot, bank_balance,"
                + " points, visits_allowed, generator_level, max_members)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
                + " ON DUPLICATE KEY UPDATE world = VALUES(world), x = VALUES(x), y = VALUES(y), z = VALUES(z),"
                + " radius = VALUES(radius), bank_balance = VALUES(bank_balance), points = VALUES(points),"
                + " visits_allowed = VALUES(visits_allowed), generator_level = VALUES(generator_level),"
                + " max_members = VALUES(max_members)";
        Location center = island.getCenter();
        // A centre without a world still saves, with a blank world name, instead of failing on
        // getName.
        String worldName = center.getWorld() != null ? center.getWorld().getName() : "";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, island.getId().toString());
            ps.setString(2, island.getOwner().toString());
            ps.setString(3, worldName);
            ps.setDouble(4, center.getX());
            ps.setDouble(5, center.getY());
            ps.setDouble(6, center.getZ());
            ps.setInt(7, island.getRadius());
            ps.setInt(8, island.getSlot());
            ps.setDouble(9, island.getBankBalance());
            ps.setLong(10, island.getPoints());
            ps.setBoolean(11, island.isVisitsAllowed());
            ps.setInt(12, island.getGeneratorLevel());
            ps.setInt(13, island.getMaxMembers());
            ps.executeUpdate();
        }
    }

    /**
     * Deletes the island row by id; a failure is logged and the method returns normally.
     */
    @Override
    public void deleteIsland(Island island) {
        String sql = "DELETE FROM " + database.islandsTable + " WHERE id = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, island.getId().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not delete island " + island.getId(), ex);
        }
    }

    @Override
    public void addMember(Island island, UUID playerId, String roleId) {
        // Delegates to the overload that opens its own connection; adding an existing member only
        // replaces the role.
        upsertMemberRow(island.getId(), playerId, roleId);
    }

    @Override
    public void removeMember(Island island, UUID playerId) {
        // Both ids must match, so deleting an absent member affects no rows and raises no error.
        String sql = "DELETE FROM " + database.membersTable + " WHERE island_id = ? AND player_uuid = ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, island.getId().toString());
            ps.setString(2, playerId.toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not remove member " + playerId + " from island " + island.getId(), ex);
        }
    }

    @Override
    public void saveSetting(UUID islandId, String key, String value) {
        // On a duplicate key, only setting_value is replaced. The stored key and value are read
        // back by applySetting on the next loadAll.
        String sql = "INSERT INTO " + database.settingsTable
                + " (island_id, setting_key, setting_value) VALUES (?,?,?)"
                + " ON DUPLICATE KEY UPDATE setting_value = VALUES(setting_value)";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, islandId.toString());
            ps.setString(2, key);
            ps.setString(3, value);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save the setting '" + key + "' of island " + islandId, ex);
        }
    }

    /**
     * Overload for single writes outside a transaction; it owns the connection and turns an
     * SQLException into a log entry.
     */
    private void upsertMemberRow(UUID islandId, UUID playerId, String roleId) {
        try (Connection conn = database.getConnection()) {
            upsertMemberRow(conn, islandId, playerId, roleId);
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save member " + playerId + " of island " + islandId, ex);
        }
    }

    /** Upsert de la fila de un miembro sobre la conexión dada (compartible en una transacción). */
    private void upsertMemberRow(Connection conn, UUID islandId, UUID playerId, String roleId) throws SQLException {
        // On a duplicate key, only role_id changes. saveIsland uses this to write the owner with
        // role 'owner' inside its transaction.
        String sql = "INSERT INTO " + database.membersTable
                + " (island_id, player_uuid, role_id) VALUES (?,?,?)"
                + " ON DUPLICATE KEY UPDATE role_id = VALUES(role_id)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, islandId.toString());
            ps.setString(2, playerId.toString());
            ps.setString(3, roleId);
            ps.executeUpdate();
        }
    }
}
