// Stand-in for a Paper server's start (stubs/): java -jar shadowskyblock-stubs.jar <plugin jar> [server folder]
// [suite plug-in ...] starts the stand-in server (default folder ./run) with the stand-in Vault, PlaceholderAPI and
// WorldEdit, the stand-ins of the suite plug-ins named (ShadowEssentials, ShadowEconomy, ShadowRegions) and the
// stand-in licence server, loads and enables the plug-in, then acts out each line of standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: java -jar shadowskyblock-stubs.jar <plugin jar> [server folder] [suite plug-in ...]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "run"));
        server.addStandInPlugin(new VaultPlugin(), "Vault", "1.7.3");
        server.addStandInPlugin(new PlaceholderAPIPlugin(), "PlaceholderAPI", "2.11.6");
        server.addStandInPlugin(new WorldEditPlugin(), "WorldEdit", "7.3.0");
        for (int i = 2; i < args.length; i++) {
            server.addSuitePlugin(args[i]);
        }
        LicenceServer.start(8765);
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        server.enablePlugin(plugin);
        System.out.println(StandInServer.usage());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                server.perform(line);
            }
        }
        server.stop();
        System.exit(0);
    }
}
