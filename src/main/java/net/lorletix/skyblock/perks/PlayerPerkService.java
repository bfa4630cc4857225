package net.lorletix.skyblock.perks;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.PlayerUpgradeDefinition;
import net.lorletix.skyblock.db.PlayerPerkRepository;
import net.lorletix.skyblock.economy.Checkout;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.util.ItemCostMatcher;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/**
 * Servicio de PlayerPerks (mejoras temporales por jugador): compras, otorgamiento
 * con duración, y re-aplicado de efectos vigentes al entrar el jugador.
 */
public class PlayerPerkService {

    /**
     * PREMIUM_ONLY comes from the license check, which runs before any cost check.
     */
    public enum PurchaseResult { SUCCESS, CANNOT_AFFORD, PREMIUM_ONLY, PAYMENT_FAILED }

    private final ShadowSkyBlockPlugin plugin;
    private final PlayerPerkRepository repository;

    public PlayerPerkService(ShadowSkyBlockPlugin plugin, PlayerPerkRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    // --- Compra ---

    /** Coste sano + fondos SIN tocar saldo ni inventario. Sin side effects. */
    public boolean canAfford(Player player, CostRequirement cost) {
        if (!cost.isSane()) {
            return false; // coste mal configurado: rechazo seguro
        }
        // A money cost of 0 or less skips the economy entirely.
        if (cost.money() > 0 && !plugin.getEconomyService().has(player, cost.money())) {
            return false;
        }
        for (CostRequirement.ItemCost itemCost : cost.items()) {
            // Los items se comprueban siempre en el inventario del propio comprador.
            if (!ItemCostMatcher.hasEnough(player, itemCost)) {
                return false;
            }
        }
        return true;
    }

    private boolean charge(Player player, CostRequirement cost) {
        // The money callback withdraws from the economy, and the items callback removes each item
        // cost from the buyer. The boolean result decides PAYMENT_FAILED.
        return Checkout.pay(cost.money(),
                money -> plugin.getEconomyService().withdraw(player, money),
                () -> {
                    for (CostRequirement.ItemCost itemCost : cost.items()) {
                        ItemCostMatcher.remove(player, itemCost);
                    }
                });
    }

    /**
     * Compra para uno mismo ({@code coste-self}).
     */
    public PurchaseResult purchaseForSelf(Player buyer, PlayerUpgradeDefinition def) {
        if (!plugin.getLicense().require(buyer, "license.feature.player-perks")) {
            return PurchaseResult.PREMIUM_ONLY;
        }
        if (!canAfford(buyer, def.costSelf())) {
            return PurchaseResult.CANNOT_AFFORD;
        }
        // canAfford passed, so a failure here means the payment itself did not go through. No perk
        // is granted.
        if (!charge(buyer, def.costSelf())) {
            return PurchaseResult.PAYMENT_FAILED;
        }
        grant(buyer.getUniqueId(), def);
        return PurchaseResult.SUCCESS;
    }

    /**
     * Compra para toda la isla ({@code coste-team}): otorga la duración A CADA miembro de la
     * isla (owner + miembros).
     */
    public PurchaseResult purchaseForTeam(Player buyer, Island island, PlayerUpgradeDefinition def) {
        if (!plugin.getLicense().require(buyer, "license.feature.player-perks")) {
            return PurchaseResult.PREMIUM_ONLY;
        }
        if (!canAfford(buyer, def.costTeam())) {
            return PurchaseResult.CANNOT_AFFORD;
        }
        if (!charge(buyer, def.costTeam())) {
            return PurchaseResult.PAYMENT_FAILED;
        }
        // The team cost is paid once, whatever the number of members.
        for (UUID memberId : allMembersOf(island)) {
            grant(memberId, def);
        }
        return PurchaseResult.SUCCESS;
    }

    /**
     * Regalar un PlayerPerk a otro jugador (por id del target; puede estar offline).
     * Paga el {@code coste-self} como precio del regalo.
     */
    public PurchaseResult giftTo(Player buyer, UUID targetId, PlayerUpgradeDefinition def) {
        if (!plugin.getLicense().require(buyer, "license.feature.player-perks")) {
            return PurchaseResult.PREMIUM_ONLY;
        }
        if (!canAfford(buyer, def.costSelf())) {
            return PurchaseResult.CANNOT_AFFORD;
        }
        if (!charge(buyer, def.costSelf())) {
            return PurchaseResult.PAYMENT_FAILED;
        }
        // The target may be offline. The row is saved now, and the effect is applied by
        // reapplyActivePerks on join.
        grant(targetId, def);
        return PurchaseResult.SUCCESS;
    }

    // --- Otorgar / aplicar ---

    private List<UUID> allMembersOf(Island island) {
        List<UUID> ids = new ArrayList<>(island.getMembers());
        // The owner is appended after the members.
        ids.add(island.getOwner());
        return ids;
    }

    private void grant(UUID perkOwnerId, PlayerUpgradeDefinition def) {
        // Expiry counts from now, not from any earlier expiry of the same perk. Example: a 3600 s
        // duration expires one hour from the purchase.
        long expiresAt = Instant.now().getEpochSecond() + def.durationSeconds();
        plugin.getDatabaseWriter().submit(() -> repository.grant(perkOwnerId, def.id(), expiresAt));

        Player online = Bukkit.getPlayer(perkOwnerId);
        if (online != null) {
            // Runs on the player's own scheduler with the full duration.
            plugin.scheduler().runFor(online, () -> applyEffect(online, def, def.durationSeconds()));
        }
        // Si no está online ahora, el efecto lo aplica reapplyActivePerks cuando entre.
    }

    private void applyEffect(Player player, PlayerUpgradeDefinition def, long remainingSeconds) {
        // Duración en ticks, limitada a Integer.MAX_VALUE para que no desborde el int.
        int ticks = (int) Math.min(Integer.MAX_VALUE, remainingSeconds * 20L);
        // Bukkit arguments: ambient false, particles shown, icon shown.
        player.addPotionEffect(new PotionEffect(def.effectType(), ticks,
                def.amplifier(), false, true, true));
    }

    /**
     * Carga de forma async los perks activos de cada miembro, sin esperar a que estén online.
     * {@code callback} corre en el hilo de {@code viewer} (listo para pintar su GUI).
     */
    public void loadActiveForMembersAsync(List<UUID> memberIds, Player viewer,
                                         Consumer<Map<UUID, Map<String, Long>>> callback) {
        plugin.scheduler().async(() -> {
            // LinkedHashMap keeps the memberIds order for the GUI.
            Map<UUID, Map<String, Long>> result = new LinkedHashMap<>();
            for (UUID id : memberIds) {
                result.put(id, repository.loadActive(id));
            }
            // Back on the viewer's thread, because the callback paints their GUI.
            plugin.scheduler().entity(viewer, () -> callback.accept(result));
        });
    }

    /**
     * Reaplica los efectos de los PlayerPerks todavía vigentes al entrar el jugador.
     */
    public void reapplyActivePerks(Player player) {
        plugin.scheduler().async(() -> {
            // The database read happens off the player's thread. Effects are applied back on it
            // below.
            Map<String, Long> active = repository.loadActive(player.getUniqueId());
            if (active.isEmpty()) {
                return;
            }
            plugin.scheduler().entity(player, () -> {
                // Time is taken at apply time, so the wait for the load is not counted as
                // remaining.
                long now = Instant.now().getEpochSecond();
                for (Map.Entry<String, Long> entry : active.entrySet()) {
                    PlayerUpgradeDefinition def = plugin.getConfigManager()
                            .getPlayerUpgrade(entry.getKey());
                    if (def == null) {
                        continue; // upgrade retirada o id renombrado: fila huérfana, se ignora
                    }
                    // Stored expiry is in epoch seconds. Expired perks (remaining ≤ 0) are
                    // skipped.
                    long remaining = entry.getValue() - now;
                    if (remaining > 0) {
                        applyEffect(player, def, remaining);
                    }
                }
            });
        });
    }
}
