/*
 * Opens a pooled JDBC data source and prepares the schema before anything can use it. The
 * constructor reads the table prefix and chooses MySQL or an embedded H2 file run in MySQL mode.
 * If MySQL cannot be reached and fallback is allowed, it opens H2 instead, and an unreadable H2
 * file is renamed aside and replaced with a new one. initSchema then renames tables that still
 * carry the legacy prefix, creates any missing tables and indexes, and runs the numbered
 * migrations from the stored version. Callers build their SQL from the public table-name fields
 * and borrow connections through getConnection.
 */
package net.lorletix.skyblock.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.logging.Level;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.libs.hikari.HikariConfig;
import net.lorletix.skyblock.libs.hikari.HikariDataSource;
import net.lorletix.skyblock.libs.mysql.cj.jdbc.Driver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class Database {

    private final Plugin plugin;
    private final HikariDataSource dataSource;
    private final boolean usingLocalFile;

    /**
     * Each name is the prefix plus a fixed stem, so with the default prefix "ssb_" this is
     * "ssb_islands". These names are concatenated straight into SQL text here and in
     * renameLegacyTables.
     */
    public final String islandsTable;
    public final String membersTable;
    public final String upgradesTable;
    public final String missionsTable;
    public final String playersTable;
    public final String schemaVersionTable;
    public final String likesTable;
    public final String perksTable;
    public final String bankLogTable;
    public final String settingsTable;

    public Database(Plugin plugin) {
        this.plugin = plugin;
        FileConfiguration cfg = plugin.getConfig();

        // The prefix is read from storage.table-prefix, then from database.table-prefix, and
        // otherwise defaults to "ssb_".
        String prefix = cfg.getString("storage.table-prefix",
                cfg.getString("database.table-prefix", "ssb_"));
        this.islandsTable      = prefix + "islands";
        this.membersTable      = prefix + "island_members";
        this.upgradesTable     = prefix + "island_upgrades";
        this.missionsTable     = prefix + "mission_progress";
        this.playersTable      = prefix + "players";
        this.schemaVersionTable = prefix + "schema_version";
        this.likesTable        = prefix + "island_likes";
        this.perksTable        = prefix + "player_perks";
        this.bankLogTable      = prefix + "bank_transactions";
        this.settingsTable     = prefix + "island_settings";

        // legacySection is true only when there is no storage section but a database section
        // exists. In that case the old section alone turns MySQL on, and storage.mysql.enabled is
        // not read.
        boolean legacySection = !cfg.isConfigurationSection("storage") && cfg.isConfigurationSection("database");
        boolean mysqlConfigured = legacySection || cfg.getBoolean("storage.mysql.enabled", false);

        // When the plugin's limits do not allow MySQL, the feature is reported as off and the
        // local database is forced, even though MySQL was configured.
        if (mysqlConfigured && plugin instanceof ShadowSkyBlockPlugin plug && !plug.limits().mysql()) {
            plug.getLicense().feature("MySQL", false);
            plugin.getLogger().info("Storage: MySQL is part of the Premium version; this session uses the local database. No data is lost.");
            mysqlConfigured = false;
        }

        // This defaults to true, so a MySQL failure drops to H2 unless the config explicitly says
        // false.
        boolean fallbackToLocal = cfg.getBoolean("storage.fallback-to-local", true);

        HikariDataSource ds = null;
        boolean local = false;
        if (mysqlConfigured) {
            try {
                // The catch below takes any Exception, not only SQLException, so a failure while
                // the pool itself is being built also leads to the fallback or the abort.
                ds = openMySql(cfg, legacySection);
                plugin.getLogger().info("Storage: connected to MySQL.");
            } catch (Exception mysqlFailure) {
                if (fallbackToLocal) {
                    plugin.getLogger().warning("Storage: MySQL unreachable ("
                            + describe(mysqlFailure) + "); falling back to the local database.");
                } else {
                    throw new IllegalStateException("MySQL is unreachable and storage.fallback-to-local is false: the plugin cannot start", mysqlFailure);
                }
            }
        }
        // ds is still null here either because MySQL was never requested or because it failed and
        // fallback was allowed.
        if (ds == null) {
            ds = openLocalH2OrRecover(cfg);
            local = true;
            plugin.getLogger().info("Storage: local H2 database in plugins/" + plugin.getName() + "/data/ (MySQL compatible). For a real MySQL, set storage.mysql.enabled: true in config.yml.");
        }
        this.dataSource = ds;
        // This flag is true only when the H2 path above was taken.
        this.usingLocalFile = local;

        // Must run after dataSource is set, because initSchema takes its connection from it. On
        // failure the pool is closed here, as no caller holds this object to close it.
        try {
            initSchema();
        } catch (RuntimeException e) {
            ds.close();
            throw e;
        }
    }

    public boolean isUsingLocalFile() {
        return usingLocalFile;
    }

    /**
     * Each call borrows a connection from the pool, and closing it returns it to the pool;
     * initSchema relies on this through try-with-resources.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }


    private HikariDataSource openMySql(FileConfiguration cfg, boolean legacy) throws SQLException {
        // Legacy configs keep their keys under database.* rather than storage.mysql.*.
        String base = legacy ? "database" : "storage.mysql";
        String host = cfg.getString(base + ".host", "127.0.0.1");
        int port = cfg.getInt(base + ".port", 3306);
        String dbName = cfg.getString(base + ".database", "shadowskyblock");
        String params = cfg.getString(base + ".parameters",
                "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");

        HikariConfig h = commonPool(cfg);
        h.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + dbName + "?" + params);
        h.setDriverClassName(Driver.class.getName());
        h.setUsername(cfg.getString(base + ".username", "root"));
        h.setPassword(cfg.getString(base + ".password", ""));
        HikariDataSource ds = new HikariDataSource(h);
        // Opening a connection and reading its metadata proves the server answers and accepts the
        // credentials. On failure the pool is closed before the exception is rethrown, so the
        // caller's fallback starts with nothing left open.
        try (Connection probe = ds.getConnection()) {
            probe.getMetaData();
        } catch (SQLException e) {
            ds.close();
            throw e;
        }
        return ds;
    }

    /**
     * Tries H2 once. If that fails and no islands.mv.db file exists, the original error is
     * rethrown: a RuntimeException as it is, a checked one wrapped. If the file exists, it is
     * renamed to the first free aside name and a new database is opened in its place.
     */
    private HikariDataSource openLocalH2OrRecover(FileConfiguration cfg) {
        try {
            return openLocalH2(cfg);
        } catch (Exception first) {
            File db = new File(new File(plugin.getDataFolder(), "data"), "islands.mv.db");
            if (!db.isFile()) {
                throw (first instanceof RuntimeException re) ? re : new IllegalStateException(first);
            }
            File old = new File(db.getParentFile(), "islands.illeggibile.mv.db");
            // The first candidate is the plain aside name, then the numbered ones from 2 upward.
            // If the plain name and "-2" already exist, the file goes to "-3".
            for (int n = 2; old.exists(); n++) {
                old = new File(db.getParentFile(), "islands.illeggibile-" + n + ".mv.db");
            }
            // renameTo reports failure by returning false rather than throwing, so the exception
            // is built here and keeps the first cause attached.
            if (!db.renameTo(old)) {
                throw new IllegalStateException("The local database cannot be read ("
                        + describe(first) + ") and cannot be moved aside either: " + db.getAbsolutePath(),
                        first);
            }
            plugin.getLogger().warning("The local database was unreadable (" + describe(first)
                    + "). It usually means the file was created by a version of the plugin with a"
                    + " different package name. The file was set aside as '" + old.getName() + "' and a new"
                    + " one was created: the server starts either way.");
            // This second attempt has no guard, so if it also fails, its exception leaves the
            // constructor.
            return openLocalH2(cfg);
        }
    }

    /**
     * The database lives at data/islands under the plugin folder, and H2 stores it as
     * islands.mv.db, which is the name openLocalH2OrRecover checks for.
     */
    private HikariDataSource openLocalH2(FileConfiguration cfg) {
        File dataDir = new File(plugin.getDataFolder(), "data");
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            throw new IllegalStateException("Cannot create the folder " + dataDir.getAbsolutePath());
        }
        // Backslashes are turned into forward slashes so a Windows path fits the JDBC URL.
        String file = new File(dataDir, "islands").getAbsolutePath().replace('\\', '/');

        // MODE=MySQL together with lower-cased, case-insensitive identifiers lets the same SQL in
        // this class run against both backends.
        StringBuilder url = new StringBuilder()
                .append("jdbc:h2:file:").append(file)
                .append(";MODE=MySQL")
                .append(";DATABASE_TO_LOWER=TRUE")
                .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // Lets other processes open the same file while the server holds it. H2 refuses
        // AUTO_SERVER together with DB_CLOSE_ON_EXIT=FALSE, so that one is left out then.
        if (cfg.getBoolean("storage.h2.auto-server", false)) {
            url.append(";AUTO_SERVER=TRUE");
        } else {
            // DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database on its own at JVM exit,
            // which leaves closing to the pool through close().
            url.append(";DB_CLOSE_ON_EXIT=FALSE");
        }

        HikariConfig h = commonPool(cfg);
        h.setJdbcUrl(url.toString());
        h.setDriverClassName(org.h2.Driver.class.getName());
        h.setUsername("sa");
        h.setPassword("");
        return new HikariDataSource(h);
    }

    /**
     * Every pool setting reads storage.pool.* first, then database.pool.*, then a fixed default.
     * With neither set, that gives 10 connections at most, 2 idle, a 10000 ms connection timeout,
     * 600000 ms idle timeout and 1800000 ms max lifetime.
     */
    private HikariConfig commonPool(FileConfiguration cfg) {
        HikariConfig h = new HikariConfig();
        h.setPoolName("ShadowSkyBlock-Pool");
        h.setMaximumPoolSize(cfg.getInt("storage.pool.maximum-pool-size",
                cfg.getInt("database.pool.maximum-pool-size", 10)));
        h.setMinimumIdle(cfg.getInt("storage.pool.minimum-idle",
                cfg.getInt("database.pool.minimum-idle", 2)));
        h.setConnectionTimeout(cfg.getLong("storage.pool.connection-timeout-ms",
                cfg.getLong("database.pool.connection-timeout-ms", 10000L)));
        h.setIdleTimeout(cfg.getLong("storage.pool.idle-timeout-ms",
                cfg.getLong("database.pool.idle-timeout-ms", 600000L)));
        h.setMaxLifetime(cfg.getLong("storage.pool.max-lifetime-ms",
                cfg.getLong("database.pool.max-lifetime-ms", 1800000L)));
        // Setting the initialization fail timeout to the connection timeout makes pool creation
        // wait that long for a first connection and then fail, instead of starting with no
        // connections.
        h.setInitializationFailTimeout(h.getConnectionTimeout());
        return h;
    }

    /**
     * Used in log and exception text. An exception with a null or blank message shows as its
     * simple class name, for example "SQLException".
     */
    private String describe(Exception e) {
        String m = e.getMessage();
        return (m == null || m.isBlank()) ? e.getClass().getSimpleName() : m;
    }


    /**
     * The order of steps matters. Legacy tables are renamed first so that CREATE TABLE IF NOT
     * EXISTS finds them rather than making empty duplicates, and islands is created before the
     * tables whose foreign keys point at it. Any SQLException is logged and turned into an
     * IllegalStateException, and the constructor closes the pool when that happens.
     */
    private void initSchema() {
        try (Connection con = getConnection(); Statement st = con.createStatement()) {
            renameLegacyTables(con, st);

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + schemaVersionTable + " (version INT NOT NULL)");

            // CREATE TABLE IF NOT EXISTS never changes a table that already exists, so columns
            // added in later versions are also listed in migrate for older databases. The unique
            // constraints allow one island per owner and one per slot.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + islandsTable + " ("
                    + "id CHAR(36) NOT NULL PRIMARY KEY,"
                    + "owner_uuid CHAR(36) NOT NULL,"
                    + "world VARCHAR(64) NOT NULL,"
                    + "x DOUBLE NOT NULL,"
                    + "y DOUBLE NOT NULL,"
                    + "z DOUBLE NOT NULL,"
                    + "radius INT NOT NULL,"
                    + "slot INT NOT NULL,"
                    + "max_members INT NOT NULL DEFAULT 4,"
                    + "schematic_id VARCHAR(128) NULL,"
                    + "generator_level INT NOT NULL DEFAULT 0,"
                    + "bank_balance DOUBLE NOT NULL DEFAULT 0,"
                    + "points BIGINT NOT NULL DEFAULT 0,"
                    + "visits_allowed TINYINT NOT NULL DEFAULT 1,"
                    + "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + "CONSTRAINT uniq_owner UNIQUE (owner_uuid),"
                    + "CONSTRAINT uniq_slot UNIQUE (slot)"
                    + ")");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + membersTable + " ("
                    + "island_id CHAR(36) NOT NULL,"
                    + "player_uuid CHAR(36) NOT NULL,"
                    + "role_id VARCHAR(32) NOT NULL DEFAULT 'member',"
                    + "joined_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + "PRIMARY KEY (island_id, player_uuid),"
                    + "FOREIGN KEY (island_id) REFERENCES " + islandsTable + "(id) ON DELETE CASCADE"
                    + ")");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + upgradesTable + " ("
                    + "island_id CHAR(36) NOT NULL,"
                    + "upgrade_id VARCHAR(64) NOT NULL,"
                    + "level INT NOT NULL DEFAULT 1,"
                    + "purchased_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + "PRIMARY KEY (island_id, upgrade_id),"
                    + "FOREIGN KEY (island_id) REFERENCES " + islandsTable + "(id) ON DELETE CASCADE"
                    + ")");

            // mission_id is created as VARCHAR(64). A new database starts at version 0, so
            // migration 6 still widens it to 96.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + missionsTable + " ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + "scope_type VARCHAR(16) NOT NULL,"
                    + "scope_id CHAR(36) NOT NULL,"
                    + "mission_id VARCHAR(64) NOT NULL,"
                    + "progress INT NOT NULL DEFAULT 0,"
                    + "level INT NOT NULL DEFAULT 0,"
                    + "completed TINYINT NOT NULL DEFAULT 0,"
                    + "completed_at TIMESTAMP NULL,"
                    + "CONSTRAINT uniq_progress UNIQUE (scope_type, scope_id, mission_id)"
                    + ")");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + playersTable + " ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + "username VARCHAR(16) NOT NULL,"
                    + "last_seen TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + "scoreboard_enabled TINYINT NOT NULL DEFAULT 1,"
                    + "island_deletions INT NOT NULL DEFAULT 0,"
                    + "last_delete_at BIGINT NOT NULL DEFAULT 0"
                    + ")");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + likesTable + " ("
                    + "island_id CHAR(36) NOT NULL,"
                    + "player_uuid CHAR(36) NOT NULL,"
                    + "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + "PRIMARY KEY (island_id, player_uuid),"
                    + "FOREIGN KEY (island_id) REFERENCES " + islandsTable + "(id) ON DELETE CASCADE"
                    + ")");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + perksTable + " ("
                    + "player_uuid CHAR(36) NOT NULL,"
                    + "perk_id VARCHAR(64) NOT NULL,"
                    + "expires_at TIMESTAMP NOT NULL,"
                    + "PRIMARY KEY (player_uuid, perk_id)"
                    + ")");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + settingsTable + " ("
                    + "island_id CHAR(36) NOT NULL,"
                    + "setting_key VARCHAR(48) NOT NULL,"
                    + "setting_value VARCHAR(255) NOT NULL,"
                    + "PRIMARY KEY (island_id, setting_key),"
                    + "FOREIGN KEY (island_id) REFERENCES " + islandsTable + "(id) ON DELETE CASCADE"
                    + ")");

            // created_at is a BIGINT here, unlike the TIMESTAMP columns elsewhere, so its value is
            // whatever number the caller stores.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + bankLogTable + " ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + "island_id CHAR(36) NOT NULL,"
                    + "player_uuid CHAR(36) NOT NULL,"
                    + "player_name VARCHAR(16) NOT NULL,"
                    + "type VARCHAR(16) NOT NULL,"
                    + "amount DOUBLE NOT NULL,"
                    + "balance_after DOUBLE NOT NULL,"
                    + "created_at BIGINT NOT NULL,"
                    + "FOREIGN KEY (island_id) REFERENCES " + islandsTable + "(id) ON DELETE CASCADE"
                    + ")");

            // Errors here are swallowed by createIndexIfMissing. On MySQL, where no IF NOT EXISTS
            // guard is used, running this again against an existing index fails quietly and the
            // index is left as it is.
            createIndexIfMissing(st, "idx_members_player", membersTable, "player_uuid");
            createIndexIfMissing(st, "idx_bank_island_time", bankLogTable, "island_id, created_at");

            // When the version table is empty, a 0 row is inserted and every migration step runs.
            // Only the first row is read.
            int version = 0;
            try (ResultSet rs = st.executeQuery("SELECT version FROM " + schemaVersionTable + " LIMIT 1")) {
                if (rs.next()) version = rs.getInt("version");
                else st.executeUpdate("INSERT INTO " + schemaVersionTable + " (version) VALUES (0)");
            }
            version = migrate(con, st, version);
            // The UPDATE has no WHERE clause, so it sets every row in the version table to the new
            // version.
            st.executeUpdate("UPDATE " + schemaVersionTable + " SET version = " + version);
            plugin.getLogger().info("Database schema checked and created where needed (version " + version + ").");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not set up the database schema. Check the 'storage' section of config.yml.", e);
            throw new IllegalStateException("Database not available: the plugin cannot start", e);
        }
    }

    /**
     * Tables created with this prefix are taken over by renameLegacyTables.
     */
    private static final String LEGACY_PREFIX = "bsb_";

    /**
     * The current prefix is found by cutting "islands" off islandsTable, so "ssb_islands" gives
     * "ssb_". A table is renamed only when the old name exists and the new one does not. That
     * means data already under the current prefix is never replaced, and a second run does
     * nothing.
     */
    private void renameLegacyTables(Connection con, Statement st) throws SQLException {
        String current = islandsTable.substring(0, islandsTable.length() - "islands".length());
        if (current.equals(LEGACY_PREFIX)) {
            return;
        }
        String[] stems = {"schema_version", "islands", "island_members", "island_upgrades",
                "mission_progress", "players", "island_likes", "player_perks",
                "island_settings", "bank_transactions"};
        boolean renamedAny = false;
        for (String stem : stems) {
            String oldName = LEGACY_PREFIX + stem;
            String newName = current + stem;
            if (tableExists(con, oldName) && !tableExists(con, newName)) {
                st.executeUpdate("ALTER TABLE " + oldName + " RENAME TO " + newName);
                renamedAny = true;
            }
        }
        if (renamedAny) {
            plugin.getLogger().info("Tables renamed from '" + LEGACY_PREFIX + "' a '" + current
                    + "': the BetterSkyblock data was kept.");
        }
    }

    /**
     * Looks the name up as given and then upper-cased, because the metadata lookup matches the
     * name as the database stored it.
     */
    private boolean tableExists(Connection con, String name) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        for (String candidate : new String[]{name, name.toUpperCase(Locale.ROOT)}) {
            try (ResultSet rs = md.getTables(con.getCatalog(), null, candidate, new String[]{"TABLE"})) {
                if (rs.next()) return true;
            }
        }
        return false;
    }

    /**
     * Each step runs only when the version is below its number, and each step checks before it
     * changes anything. Starting from 3, the steps for 4, 5 and 6 run and 6 is returned. A new
     * step belongs at the end with the next number.
     */
    private int migrate(Connection con, Statement st, int version) throws SQLException {
        int v = version;

        if (v < 2) {
            addColumnIfMissing(con, st, islandsTable, "bank_balance", "DOUBLE NOT NULL DEFAULT 0");
            addColumnIfMissing(con, st, islandsTable, "points", "BIGINT NOT NULL DEFAULT 0");
            addColumnIfMissing(con, st, playersTable, "scoreboard_enabled", "TINYINT NOT NULL DEFAULT 1");
            v = 2;
        }

        if (v < 3) {
            addColumnIfMissing(con, st, islandsTable, "visits_allowed", "TINYINT NOT NULL DEFAULT 1");
            v = 3;
        }

        if (v < 4) {
            addColumnIfMissing(con, st, islandsTable, "generator_level", "INT NOT NULL DEFAULT 0");
            addColumnIfMissing(con, st, playersTable, "island_deletions", "INT NOT NULL DEFAULT 0");
            addColumnIfMissing(con, st, playersTable, "last_delete_at", "BIGINT NOT NULL DEFAULT 0");
            v = 4;
        }

        if (v < 5) {
            widenColumnIfNeeded(con, st, settingsTable, "setting_value", 255);
            v = 5;
        }

        if (v < 6) {
            addColumnIfMissing(con, st, missionsTable, "level", "INT NOT NULL DEFAULT 0");
            widenColumnIfNeeded(con, st, missionsTable, "mission_id", 96);
            v = 6;
        }

        return v;
    }

    /**
     * Widens only when the column was found (size 0 or more) and is shorter than wanted, for
     * example 64 to 96. H2 takes ALTER COLUMN while MySQL takes MODIFY COLUMN, and the column
     * always ends up as VARCHAR NOT NULL.
     */
    private void widenColumnIfNeeded(Connection con, Statement st, String table, String column, int size)
            throws SQLException {
        int current = columnSize(con, table, column);
        if (current >= 0 && current < size) {
            String type = "VARCHAR(" + size + ") NOT NULL";
            st.executeUpdate(isH2(st)
                    ? "ALTER TABLE " + table + " ALTER COLUMN " + column + " " + type
                    : "ALTER TABLE " + table + " MODIFY COLUMN " + column + " " + type);
            plugin.getLogger().info("Column " + table + "." + column + " widened from "
                    + current + " a " + size + " characters.");
        }
    }

    /**
     * Tries the four combinations of given and upper-cased table and column names, and returns -1
     * when none of them is found.
     */
    private int columnSize(Connection con, String table, String column) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        for (String t : new String[]{table, table.toUpperCase(Locale.ROOT)}) {
            for (String c : new String[]{column, column.toUpperCase(Locale.ROOT)}) {
                try (ResultSet rs = md.getColumns(con.getCatalog(), null, t, c)) {
                    if (rs.next()) return rs.getInt("COLUMN_SIZE");
                }
            }
        }
        return -1;
    }

    /**
     * A column that already exists, in any case form, is left untouched, so this can run on every
     * start.
     */
    private void addColumnIfMissing(Connection con, Statement st, String table, String column, String definition)
            throws SQLException {
        if (columnExists(con, table, column)) return;
        st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        plugin.getLogger().info("Added column '" + column + "' to table '" + table + "'.");
    }

    /**
     * Every SQLException is ignored, whether it comes from an index that already exists or from
     * any other cause.
     */
    private void createIndexIfMissing(Statement st, String indexName, String table, String columns) {
        try {
            String guard = indexIfNotExists(st) ? "IF NOT EXISTS " : "";
            st.executeUpdate("CREATE INDEX " + guard + indexName + " ON " + table + " (" + columns + ")");
        } catch (SQLException alreadyExists) {
        }
    }

    /**
     * IF NOT EXISTS is added only on H2.
     */
    private static boolean indexIfNotExists(Statement st) {
        return isH2(st);
    }

    /**
     * If the product name cannot be read, the database is treated as not H2, so MySQL syntax is
     * used.
     */
    private static boolean isH2(Statement st) {
        try {
            String product = st.getConnection().getMetaData().getDatabaseProductName();
            return product != null && product.startsWith("H2");
        } catch (SQLException unknown) {
            return false;
        }
    }

    /**
     * Checks the same four name combinations as columnSize and answers true on the first match.
     */
    private boolean columnExists(Connection con, String table, String column) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        for (String t : new String[]{table, table.toUpperCase(Locale.ROOT)}) {
            for (String c : new String[]{column, column.toUpperCase(Locale.ROOT)}) {
                try (ResultSet rs = md.getColumns(con.getCatalog(), null, t, c)) {
                    if (rs.next()) return true;
                }
            }
        }
        return false;
    }
}
