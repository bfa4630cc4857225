package net.lorletix.skyblock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import net.lorletix.skyblock.bank.BankTransaction;

import org.bukkit.plugin.Plugin;

/** Registro de movimientos del banco de cada isla en la tabla de transacciones. */
public class SqlBankRepository implements BankRepository {

    private final Database database;
    private final Plugin plugin;

    public SqlBankRepository(Database database, Plugin plugin) {
        this.database = database;
        this.plugin = plugin;
    }

    @Override
    public void log(BankTransaction transaction) {
        String sql = "INSERT INTO " + database.bankLogTable
                + " (island_id, player_uuid, player_name, type, amount, balance_after, created_at)"
                + " VALUES (?,?,?,?,?,?,?)";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, transaction.islandId().toString());
            ps.setString(2, transaction.playerId().toString());
            ps.setString(3, transaction.playerName());
            ps.setString(4, transaction.type().name());
            ps.setDouble(5, transaction.amount());
            ps.setDouble(6, transaction.balanceAfter());
            ps.setLong(7, transaction.timestamp());
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not log a bank transaction of island " + transaction.islandId(), ex);
        }
    }

    @Override
    public List<BankTransaction> loadRecent(UUID islandId, int limit) {
        List<BankTransaction> recent = new ArrayList<>();
        // Newest first; the id breaks ties between movements in the same millisecond.
        String sql = "SELECT island_id, player_uuid, player_name, type, amount, balance_after, created_at FROM "
                + database.bankLogTable + " WHERE island_id = ? ORDER BY created_at DESC, id DESC LIMIT ?";
        try (Connection conn = database.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, islandId.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    recent.add(new BankTransaction(
                            UUID.fromString(rs.getString("island_id")),
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("player_name"),
                            BankTransaction.Type.valueOf(rs.getString("type")),
                            rs.getDouble("amount"),
                            rs.getDouble("balance_after"),
                            rs.getLong("created_at")));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the bank history of island " + islandId, ex);
        }
        return recent;
    }
}
