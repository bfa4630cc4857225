// Stand-in for the WorldEdit plug-in (stubs/): added by the stand-in server under the name
// "WorldEdit"; its data folder's schematics/ holds the schematics, in the text format of ClipboardReader.
package standin;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        new File(getDataFolder(), "schematics").mkdirs();
    }
}
