package net.lorletix.skyblock.missions;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.ConfigManager;
import net.lorletix.skyblock.config.MissionDefinition;
import net.lorletix.skyblock.db.MissionRepository;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandManager;
import net.lorletix.skyblock.island.MissionObjectiveType;
import net.lorletix.skyblock.island.MissionPeriod;
import net.lorletix.skyblock.island.MissionScope;
import net.lorletix.skyblock.rewards.RewardExecutor;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class MissionService {

    private final ShadowSkyBlockPlugin plugin;
    private final MissionRepository repository;
    private final IslandManager islandManager;
    private final ConfigManager configManager;

    /** scopeType|scopeId|storageId -> estado (la persistencia es async). */
    private final Map<String, MissionProgress> cache = new ConcurrentHashMap<>();

    /**
     * Zona horaria resuelta UNA vez desde {@code missions.timezone}. Un id inválido cae al
     * predeterminado del servidor con aviso ÚNICO: la validación ocurre al construir el
     * servicio, no en cada consulta de hora.
     */
    private final ZoneId zone;

    public MissionService(ShadowSkyBlockPlugin plugin, MissionRepository repository,
                          IslandManager islandManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.repository = repository;
        this.islandManager = islandManager;
        this.configManager = configManager;
        // Resolved once, so a changed missions.timezone only takes effect when a new service is
        // built.
        this.zone = zoneFromConfig(plugin);
    }

    private static ZoneId zoneFromConfig(ShadowSkyBlockPlugin plugin) {
        String raw = plugin.getConfig().getString("missions.timezone", "");
        if (raw == null || raw.isBlank()) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(raw.trim());
        } catch (Exception e) { // ZoneRulesException o DateTimeException de id malformado
            plugin.getLogger().warning("missions.timezone '" + raw + "' is not a valid zone id: "
                    + "using the server's zone.");
            return ZoneId.systemDefault();
        }
    }

    /** Fuente única de hora para resets: respeta la zona de la config. */
    public ZonedDateTime now() {
        return ZonedDateTime.now(zone);
    }

    /**
     * Clave de almacenamiento = id de la misión. En las ventanas reseteables se añade la clave
     * del período actual para que cada ventana tenga estado propio; si el período no aporta
     * clave se usa el id plano.
     */
    public String storageId(MissionDefinition def) {
        String key = def.period().key(now());
        // For example, id "kills" with period key K is stored as "kills#K". When a new window
        // gives a different key, the previous window's cache and database entries are no longer
        // read.
        return key.isEmpty() ? def.id() : def.id() + "#" + key;
    }

    /**
     * Milisegundos restantes hasta que la ventana actual de la misión se resetee, o -1 para
     * las misiones cuyo período no tiene siguiente reset.
     */
    public long millisToReset(MissionDefinition def) {
        ZonedDateTime next = def.period().nextReset(now());
        // now() is read twice. If the reset passes between the two reads, the duration goes
        // negative, so it is clamped to 0.
        return next == null ? -1L : Math.max(0L, Duration.between(now(), next).toMillis());
    }

    /** Misiones de un período concreto. */
    public List<MissionDefinition> missions(MissionPeriod period) {
        List<MissionDefinition> out = new ArrayList<>();
        for (MissionDefinition def : configManager.getMissions().values()) {
            if (def.period() == period) {
                out.add(def);
            }
        }
        return out;
    }

    /**
     * Trigger genérico: avanza todas las misiones cuyo requisito coincide con
     * (tipo, material, nombre visible del item). Un requisito null acepta cualquier valor.
     */
    public void track(Player player, MissionObjectiveType type, Material material, String itemDisplayName, int amount) {
        for (MissionDefinition def : configManager.getMissions().values()) {
            if (def.objective().type() != type) {
                continue;
            }
            Material required = def.objective().material();
            // A null material passed by the caller only matches definitions that require no
            // material.
            if (required != null && required != material) {
                continue;
            }
            String requiredName = def.objective().customName();
            // The name must match exactly, including case.
            if (requiredName != null && !requiredName.equals(itemDisplayName)) {
                continue;
            }
            addProgress(player, def, amount);
        }
    }

    public void track(Player player, MissionObjectiveType type, Material material, int amount) {
        track(player, type, material, null, amount);
    }

    public void track(Player player, MissionObjectiveType type, int amount) {
        track(player, type, null, null, amount);
    }

    /** Isla: null si no tiene isla (la misión queda pausada). Jugador: su propio UUID. */
    private String scopeIdFor(MissionDefinition def, Player player) {
        if (def.scope() == MissionScope.ISLAND) {
            Island island = islandManager.getIslandOf(player.getUniqueId());
            // Null pauses the mission: callers skip accumulating and report NONE.
            return island != null ? island.getId().toString() : null;
        }
        return player.getUniqueId().toString();
    }

    private String cacheKey(MissionDefinition def, String scopeId, String storageId) {
        // The scope name keeps island and player states apart even if their ids were equal.
        return def.scope().name() + "|" + scopeId + "|" + storageId;
    }

    private MissionProgress getState(MissionDefinition def, String scopeId, String storageId) {
        // On a cache miss the repository is read on the calling thread. ConcurrentHashMap runs the
        // load at most once per key.
        return cache.computeIfAbsent(cacheKey(def, scopeId, storageId),
                k -> repository.loadProgress(def.scope().name(), scopeId, storageId));
    }

    /** Snapshot para el GUI: NONE si el jugador no tiene isla (pausada). */
    public MissionProgress getProgress(Player player, MissionDefinition def) {
        String scopeId = scopeIdFor(def, player);
        if (scopeId == null) {
            return MissionProgress.NONE;
        }
        return getState(def, scopeId, storageId(def));
    }

    /** Objetivo del siguiente nivel (o del último si ya está al máximo), para el GUI. */
    public int targetOf(MissionDefinition def, MissionProgress progress) {
        // Clamped so a completed mission shows the last level's target. With maxLevel 3 at level
        // 3, this reads level(3) instead of a missing level 4.
        return def.level(Math.min(def.maxLevel(), progress.level() + 1)).amount();
    }

    /**
     * Suma progreso con carry-over: el excedente pasa al siguiente nivel y cada nivel
     * atravesado otorga SUS recompensas. Un golpe grande sube varios niveles de golpe
     * y la BD se escribe UNA sola vez.
     */
    public void addProgress(Player player, MissionDefinition def, int delta) {
        String scopeId = scopeIdFor(def, player);
        if (scopeId == null) {
            return; // sin isla: la misión no acumula
        }
        // One window key for the read and the write, even when the period turns in between.
        String storageId = storageId(def);
        MissionProgress current = getState(def, scopeId, storageId);
        if (current.completed()) {
            return; // ya completada: no acumula más
        }

        int level = current.level();
        // Negative deltas count as zero, so progress never goes down.
        int progress = current.progress() + Math.max(0, delta);

        while (level < def.maxLevel()) {
            int target = def.level(level + 1).amount();
            if (progress < target) {
                break;
            }
            // Example: targets 10 and 20 for levels 1 and 2, starting at level 0 with progress 0,
            // delta 35. The result is 25 left at level 1, then 5 left at level 2.
            progress -= target; // excedente al siguiente nivel (carry-over)
            level++;
            // Rewards are granted immediately for each level crossed, before the state is saved.
            RewardExecutor.grantAll(player, def.level(level).rewards());
            announce(player, def, level);
        }

        boolean completed = level >= def.maxLevel();
        // Completada: el progreso queda fijado al objetivo del último nivel.
        if (completed) {
            // Pinning progress to the final target shows a full bar and drops any excess.
            progress = def.level(def.maxLevel()).amount();
        }

        MissionProgress newState = new MissionProgress(progress, level, completed);
        cache.put(cacheKey(def, scopeId, storageId), newState);
        int progressFinal = progress;
        int levelFinal = level;
        // The cache already holds newState, so later reads do not wait for this asynchronous
        // write.
        plugin.getDatabaseWriter().submit(() ->
                repository.saveProgress(def.scope().name(), scopeId, storageId, progressFinal, levelFinal, completed));
    }

    private void announce(Player player, MissionDefinition def, int level) {
        String name = plugin.getMessages().translate(def.display().name());
        // Reaching the last level sends the completion message instead of level-up.
        if (level >= def.maxLevel()) {
            plugin.getMessages().send(player, "missions.completed", "%mission%", name);
        } else {
            player.sendMessage(plugin.getMessages().get("missions.level-up", Map.of(
                    "%mission%", name,
                    "%level%", String.valueOf(level),
                    "%max%", String.valueOf(def.maxLevel()))));
        }
    }
}
