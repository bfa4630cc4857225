// Stand-in for the Bukkit configuration API (stubs/): the options of a YamlConfiguration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private char pathSeparator = '.';
    private boolean parseComments = true;
    private String header;
    private boolean copyDefaults;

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

    public String header() {
        return header;
    }

    /** The comment lines written at the top of the file, or null for none. */
    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** Whether saving also writes the defaults that are not set. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
