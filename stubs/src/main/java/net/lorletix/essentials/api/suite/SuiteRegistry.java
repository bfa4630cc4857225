// Stand-in for ShadowEssentials' suite registry (stubs/): what each suite plug-in announced of itself, with only
// the members the plug-in calls; the hub stand-in's suite() hands it out.
package net.lorletix.essentials.api.suite;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SuiteRegistry {

    /** What was announced, by id. */
    public final Map<String, PluginInfo> announced = new ConcurrentHashMap<>();

    private final Logger logger;

    public SuiteRegistry(Logger logger) {
        this.logger = logger;
    }

    public void announce(PluginInfo info) {
        announced.put(info.id(), info);
        logger.info("Suite: " + info.displayName() + " " + info.version() + " (API " + info.apiVersion() + ") announced, providing "
                + info.provides().stream().map(Class::getSimpleName).toList() + ".");
    }

    public record PluginInfo(String id, String displayName, String version, int apiVersion, List<Class<?>> provides) {

        public static Builder builder(String id) {
            return new Builder(id);
        }

        public static final class Builder {

            private final String id;
            private String displayName;
            private String version;
            private int apiVersion;
            private List<Class<?>> provides = List.of();

            private Builder(String id) {
                this.id = id;
                this.displayName = id;
            }

            public Builder displayName(String displayName) {
                this.displayName = displayName;
                return this;
            }

            public Builder version(String version) {
                this.version = version;
                return this;
            }

            public Builder apiVersion(int apiVersion) {
                this.apiVersion = apiVersion;
                return this;
            }

            public Builder provides(Class<?>... types) {
                this.provides = List.of(types);
                return this;
            }

            public PluginInfo build() {
                return new PluginInfo(id, displayName, version, apiVersion, provides);
            }
        }
    }
}
