/*
 * Reads a schematic file with WorldEdit on an async task and finds the bounding box of its non-air
 * blocks. From that box it computes a paste position that centres the content on the target in
 * X/Z, with the content's bottom at the target's Y. The paste, optional leaf naturalising and
 * world save then run as a region task at the target through the plugin scheduler. Handled
 * failures are logged and complete the returned future with PasteResult.failure() instead of
 * completing it exceptionally. Failures before the paste complete it through failOnTarget.
 */
package net.lorletix.skyblock.schematics;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.util.LeafNaturalizer;

import org.bukkit.Location;

/**
 * Loads schematics through WorldEdit and pastes them into the world.
 */
final class SchematicPasteAdapter {

    private SchematicPasteAdapter() {
    }

    /**
     * Loads a schematic asynchronously and pastes it so that its non-air
     * content is centred on the location in X/Z and its bottom sits at the
     * location's Y. The future completes with the world bounding box of the
     * pasted content, or a failure result.
     *
     * @param schematicFile
     *            the schematic to paste
     * @param location
     *            the point to centre the schematic content on
     */
    static CompletableFuture<PasteResult> pasteAsync(ShadowSkyBlockPlugin plugin, File schematicFile, Location location) {
        CompletableFuture<PasteResult> future = new CompletableFuture<>();

        // Reading the file and scanning every clipboard block happen off the region thread; only
        // world changes are scheduled back.
        plugin.scheduler().async(() -> {
            // The format is detected from the file itself; null means WorldEdit supports none of
            // its formats.
            ClipboardFormat format = ClipboardFormats.findByFile(schematicFile);
            if (format == null) {
                plugin.getLogger().warning("Unrecognised schematic format: " + schematicFile.getName());
                failOnTarget(plugin, location, future);
                return;
            }

            Clipboard clipboard;
            try (FileInputStream in = new FileInputStream(schematicFile);
                    ClipboardReader reader = format.getReader(in)) {
                clipboard = reader.read();
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not read schematic " + schematicFile.getName(), e);
                failOnTarget(plugin, location, future);
                return;
            }

            // Bounds are in clipboard coordinates, which generally differ from the clipboard
            // origin.
            int[] bounds = computeNonAirBounds(clipboard);
            if (bounds == null) {
                plugin.getLogger().warning("Schematic " + schematicFile.getName() + " is completely empty.");
                failOnTarget(plugin, location, future);
                return;
            }
            int minX = bounds[0], minY = bounds[1], minZ = bounds[2];
            int maxX = bounds[3], maxY = bounds[4], maxZ = bounds[5];
            // A paste puts the clipboard origin at the paste position, so a block at clipboard
            // position p lands at pastePos + (p − origin); the formulas below subtract the content
            // centre and add the origin back.
            BlockVector3 clipboardOrigin = clipboard.getOrigin();

            // Bring the schematic’s content to the location:
            // for X and Z we use the center of the content, for Y we ignore
            // the center and just bring the bottom of the content to the location
            int toCenterX = Math.floorDiv(minX + maxX, 2);
            // floorDiv rounds toward negative infinity: content spanning X −3..0 gives centre −2,
            // where plain division would give −1. Example: content X 10..14, origin X 12, target X
            // 100 gives pasteX 100, placing X 10 at 98 and X 14 at 102.
            int toCenterZ = Math.floorDiv(minZ + maxZ, 2);

            int pasteX = location.getBlockX() - toCenterX + clipboardOrigin.x();
            // Example: content bottom at Y 64, origin Y 60, target Y 70 gives pasteY 66, so the
            // bottom block lands at 66 + (64 − 60) = 70.
            int pasteY = location.getBlockY() - minY + clipboardOrigin.y();
            int pasteZ = location.getBlockZ() - toCenterZ + clipboardOrigin.z();

            BlockVector3 pastePos = BlockVector3.at(pasteX, pasteY, pasteZ);

            // The world box applies the same shift without the origin, which cancels out; it
            // covers only the non-air content, not the whole clipboard region.
            int worldMinX = location.getBlockX() - toCenterX + minX,
                    worldMaxX = location.getBlockX() - toCenterX + maxX;
            int worldMinY = location.getBlockY(),
                    worldMaxY = location.getBlockY() + (maxY - minY);
            int worldMinZ = location.getBlockZ() - toCenterZ + minZ,
                    worldMaxZ = location.getBlockZ() - toCenterZ + maxZ;

            final Clipboard finalClipboard = clipboard;

            // World edits go through the scheduler's region task for the target location, not the
            // async thread that read the file.
            plugin.scheduler().region(location, () -> {
                try (EditSession editSession = WorldEdit.getInstance().newEditSessionBuilder()
                        .world(BukkitAdapter.adapt(location.getWorld())).build()) {
                    // With ignoreAirBlocks(false), clipboard air overwrites existing blocks across
                    // the whole clipboard region, which can reach beyond the reported non-air box.
                    Operation operation = new ClipboardHolder(finalClipboard)
                            .createPaste(editSession)
                            .to(pastePos)
                            .ignoreAirBlocks(false)
                            .build();

                    // Runs the paste to completion before the leaves are adjusted and the world is
                    // saved.
                    Operations.complete(operation);

                    // Enabled unless the config sets the key to false; it only touches the
                    // computed non-air box.
                    if (plugin.getConfig().getBoolean("island.natural-leaves", true)) {
                        LeafNaturalizer.naturalize(
                                location.getWorld(), worldMinX, worldMinY, worldMinZ,
                                worldMaxX, worldMaxY, worldMaxZ);
                    }

                    // The world is saved before the future completes, so callers see the result
                    // only after the save call returns.
                    location.getWorld().save();
                    future.complete(new PasteResult(true, worldMinX, worldMinY, worldMinZ, worldMaxX, worldMaxY, worldMaxZ));
                } catch (Exception e) {
                    // Paste errors complete the future normally with a failure result, so callers
                    // check success() rather than handling an exceptional completion.
                    plugin.getLogger().log(Level.SEVERE, "Could not paste schematic " + schematicFile.getName(), e);
                    future.complete(PasteResult.failure());
                }
            });
        });

        return future;
    }

    /**
     * Failures are completed in the same region task context as a successful paste, so non-async
     * dependent stages run there in both cases.
     */
    private static void failOnTarget(ShadowSkyBlockPlugin plugin, Location location, CompletableFuture<PasteResult> future) {
        plugin.scheduler().region(location, () -> future.complete(PasteResult.failure()));
    }

    /** Bounding box of non-air blocks, or {@code null} if the clipboard is all air. */
    private static int[] computeNonAirBounds(Clipboard clipboard) {
        // Extreme sentinels let the first non-air block set every bound; found distinguishes an
        // all-air clipboard from real extremes.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        boolean found = false;
        // Visits every position in the clipboard region, so the cost grows with the region's
        // volume, not with the block count.
        for (BlockVector3 pos : clipboard.getRegion()) {
            if (clipboard.getBlock(pos).getBlockType().getMaterial().isAir()) {
                continue;
            }
            found = true;
            if (pos.x() < minX) {
                minX = pos.x();
            }
            if (pos.y() < minY) {
                minY = pos.y();
            }
            if (pos.z() < minZ) {
                minZ = pos.z();
            }
            if (pos.x() > maxX) {
                maxX = pos.x();
            }
            if (pos.y() > maxY) {
                maxY = pos.y();
            }
            if (pos.z() > maxZ) {
                maxZ = pos.z();
            }
        }
        // Returns the order minX, minY, minZ, maxX, maxY, maxZ that pasteAsync unpacks by index,
        // or null when every block is air.
        return found ? new int[]{minX, minY, minZ, maxX, maxY, maxZ} : null;
    }
}
