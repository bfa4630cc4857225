// Stand-in for the Bukkit configuration API (stubs/): the options of a YamlConfiguration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private char pathSeparator = '.';
    private boolean parseComments = true;

    public char pathSeparator() {
        return pathSeparator;
    }

    public YamlConfigurationOptions pathSeparator(char separator) {
        this.pathSeparator = separator;
        return this;
    }

    public boolean parseComments() {
        return parseComments;
    }

    /** Whether loading keeps the comments, so that saving writes them back. */
    public YamlConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }
}
