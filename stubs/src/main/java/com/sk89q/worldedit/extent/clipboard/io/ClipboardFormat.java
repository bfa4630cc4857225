// Stand-in for the WorldEdit API (stubs/): the stand-in's own plain text schematic format.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.InputStream;

public class ClipboardFormat {

    public ClipboardReader getReader(InputStream in) {
        return new ClipboardReader(in);
    }
}
