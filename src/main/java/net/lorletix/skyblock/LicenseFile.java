package net.lorletix.skyblock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Writes a {@code license.yml} template that explains where the licence key goes.
 *
 * <p>The written file holds {@code key: ""} below the explanation. It is never
 * rewritten once present, and failures to write it are only logged.
 */
public final class LicenseFile {

    private LicenseFile() {
    }

    /**
     * Creates {@code license.yml} in {@code dataFolder} if it is not there yet.
     *
     * @param dataFolder    the plugin folder
     * @param pluginName    the plugin name, used in the explanation
     * @param commandLabel  the main command without the slash
     * @param log           the plugin logger, may be {@code null}
     */
    public static void ensure(File dataFolder, String pluginName,
                              String commandLabel, Logger log) {
        // Everything sits inside the try, so a null pluginName or commandLabel ends in the logged
        // warning instead of an exception reaching the caller.
        try {
            if (dataFolder == null) {
                return;
            }
            File file = new File(dataFolder, "license.yml");
            // An existing file is left untouched, so a key already written by hand or by
            // activation survives every restart.
            if (file.exists()) {
                return;
            }
            // A folder that cannot be created ends the call without any warning.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                return;
            }
            // Locale.ROOT keeps case mapping independent of the server locale; pluginName
            // "Skyblock" gives "skyblock" and "SKYBLOCK_LICENSE".
            String shared = pluginName.toLowerCase(Locale.ROOT);
            // The trailing empty element makes the file end with a newline after key: "".
            String text = String.join("\n",
                    "# =====================================================================",
                    "#  " + pluginName + " - license.yml",
                    "#",
                    "#  This is where the licence key goes. One line, between the quotes:",
                    "#",
                    "#      key: \"XXXX.XXXXXXXX...\"",
                    "#",
                    "#  Or activate it in game, and the plugin writes this file by itself:",
                    "#      /" + commandLabel + " license activate <key>",
                    "#",
                    "#  Running the whole Shadow suite? Put every key in ONE file instead,",
                    "#  one line per product, and leave this one empty:",
                    "#      plugins/ShadowControl/licenses.yml   ->   " + shared + ": \"<key>\"",
                    "#",
                    "#  Where the key is looked for, in order: the environment variable",
                    "#  " + pluginName.toUpperCase(Locale.ROOT) + "_LICENSE, the JVM property -D"
                            + shared + ".license,",
                    "#  this file, then plugins/ShadowControl/licenses.yml.",
                    "#",
                    "#  Without a key the plugin runs as the Free edition. Nothing is ever",
                    "#  deleted: what the Free edition does not load stays on disk and comes",
                    "#  back the moment a key arrives.",
                    "#",
                    "#  Keep this file private: it is worth exactly what the licence is worth.",
                    "# =====================================================================",
                    "key: \"\"",
                    "");
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException failure) {
            if (log != null) {
                log.warning("Could not write license.yml: " + failure.getMessage());
            }
        }
    }
}
