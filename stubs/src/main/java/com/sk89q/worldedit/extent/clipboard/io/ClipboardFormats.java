// Stand-in for the WorldEdit API (stubs/): picks the clipboard format of a schematic file by its name.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.util.Locale;

public final class ClipboardFormats {

    private static final ClipboardFormat TEXT = new ClipboardFormat();

    private ClipboardFormats() {
    }

    /** The stand-in's text format for .schem and .schematic files; null for any other name. */
    public static ClipboardFormat findByFile(File file) {
        return file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(schem|schematic)") ? TEXT : null;
    }
}
