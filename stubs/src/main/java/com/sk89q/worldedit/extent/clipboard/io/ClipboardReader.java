// Stand-in for the WorldEdit API (stubs/): reads the text schematic format, one block a line as
// "dx dy dz MATERIAL" measured from the origin 0 0 0; blank lines and text after # are ignored.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import org.bukkit.Material;

public class ClipboardReader implements Closeable {

    private final BufferedReader reader;

    ClipboardReader(InputStream in) {
        this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public Clipboard read() throws IOException {
        Map<BlockVector3, BaseBlock> blocks = new LinkedHashMap<>();
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            int hash = line.indexOf('#');
            String[] parts = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            if (parts.length == 1 && parts[0].isEmpty()) continue;
            Material material = parts.length == 4 ? Material.matchMaterial(parts[3]) : null;
            if (material == null) throw new IOException("Line " + number + " is not 'dx dy dz MATERIAL': " + line);
            try {
                blocks.put(BlockVector3.at(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])), new BaseBlock(material));
            } catch (NumberFormatException ex) {
                throw new IOException("Line " + number + " has a bad offset: " + line, ex);
            }
        }
        // Unlike WorldEdit, where a loaded clipboard's origin and region come from the schematic,
        // here the origin is always 0 0 0 and the region is the listed blocks' bounding box.
        return new Clipboard(blocks);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
