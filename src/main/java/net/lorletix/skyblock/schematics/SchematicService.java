package net.lorletix.skyblock.schematics;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Finds schematic files and pastes them. WorldEdit or FastAsyncWorldEdit is optional: the
 * {@link SchematicPasteAdapter}, which links their classes, is only reached when one is installed.
 */
public class SchematicService {

    private final ShadowSkyBlockPlugin plugin;

    public SchematicService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The named file in WorldEdit's schematics folder, which may not exist; null when neither
     * WorldEdit nor FastAsyncWorldEdit is installed.
     */
    public File worldEditSchematic(String name) {
        Plugin worldEdit = worldEdit();
        return worldEdit == null ? null : new File(worldEdit.getDataFolder(), "schematics/" + name);
    }

    /** Island designs can be offered: WorldEdit is there to paste them and at least one exists. */
    public boolean hasSchematics() {
        return worldEdit() != null && !listSchematics().isEmpty();
    }

    /**
     * The island designs in the plug-in's own schematics folder (.schem and .schematic), sorted
     * by name so that a page slot always maps to the same file.
     */
    public List<File> listSchematics() {
        File[] files = new File(plugin.getDataFolder(), "schematics").listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(schem|schematic)"));
        if (files == null) return List.of();
        return Arrays.stream(files).sorted(Comparator.comparing(File::getName)).toList();
    }

    /** Pastes the schematic centred on the location; completes with whether it worked. */
    public CompletableFuture<Boolean> paste(File file, Location location) {
        return pasteWithBounds(file, location).thenApply(PasteResult::success);
    }

    /** Pastes the schematic centred on the location; completes with the pasted content's bounds. */
    public CompletableFuture<PasteResult> pasteWithBounds(File file, Location location) {
        if (worldEdit() == null) {
            plugin.getLogger().warning("Cannot paste " + file.getName() + ": WorldEdit/FastAsyncWorldEdit is not installed.");
            return CompletableFuture.completedFuture(PasteResult.failure());
        }
        return SchematicPasteAdapter.pasteAsync(plugin, file, location);
    }

    private static Plugin worldEdit() {
        Plugin worldEdit = Bukkit.getPluginManager().getPlugin("WorldEdit");
        return worldEdit != null ? worldEdit : Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit");
    }
}
