// Stand-in for the Paper plugin API (stubs/): what a plugin's descriptor says about it.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getName();

    String getVersion();
}
