package net.lorletix.skyblock.listeners;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.generators.GeneratorService;
import net.lorletix.skyblock.island.Island;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;

/**
 * The island generator: a block that lava and water form on an island, of a type the generator
 * takes over, becomes the material the island's generator level rolls.
 */
public class GeneratorListener implements Listener {

    private final ShadowSkyBlockPlugin plugin;

    public GeneratorListener(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        GeneratorService generators = plugin.getGeneratorService();
        if (!generators.isEnabled() || !generators.config().takeOver().contains(event.getNewState().getType())) return;
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation());
        // Outside the islands the block forms as usual.
        if (island == null) return;
        // The server places the event's new state once the event has run.
        event.getNewState().setType(generators.rollMaterial(island));
    }
}
