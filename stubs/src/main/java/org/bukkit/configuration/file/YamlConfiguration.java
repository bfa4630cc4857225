// Stand-in for the Bukkit configuration API (stubs/): a YAML configuration read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML on SnakeYAML. With parseComments on, the comments above each key (and after its value) are kept by
 * path and written back by saveToString.
 */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    /** Comments by path: [0] the lines above the key, [1] the comment after its value. */
    private final Map<String, List<CommentLine>[]> comments = new HashMap<>();
    private List<CommentLine> endComments = List.of();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected char pathSeparator() {
        return options.pathSeparator();
    }

    private Yaml yaml() {
        LoaderOptions loading = new LoaderOptions();
        loading.setProcessComments(options.parseComments());
        // Bukkit also raises SnakeYAML's alias limit to Integer.MAX_VALUE; this stub keeps
        // SnakeYAML's default limit, so text with more collection aliases than that fails to load.
        loading.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumping = new DumperOptions();
        dumping.setIndent(2);
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setProcessComments(options.parseComments());
        // Bukkit wraps long lines at its width option, 80 by default; this stub never wraps them.
        dumping.setWidth(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(loading), new Representer(dumping), dumping, loading);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // Bukkit clears the values only after the text parses; this stub clears values and
        // comments first, so text that fails to load leaves the configuration empty.
        map.clear();
        comments.clear();
        endComments = List.of();
        Object data;
        try {
            Yaml yaml = yaml();
            data = yaml.load(contents);
            if (options.parseComments() && yaml.compose(new StringReader(contents)) instanceof MappingNode node) {
                readComments(node, "");
                readHeader(node);
                endComments = node.getEndComments() == null ? List.of() : node.getEndComments();
            }
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
        if (data == null) {
            return;
        }
        if (!(data instanceof Map<?, ?> values)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private void readComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) {
                continue;
            }
            String path = prefix + key.getValue();
            Node value = tuple.getValueNode();
            List<CommentLine> inline = value instanceof ScalarNode ? value.getInLineComments() : key.getInLineComments();
            if (key.getBlockComments() != null || inline != null) {
                comments.put(path, new List[] {key.getBlockComments(), inline});
            }
            if (value instanceof MappingNode child) {
                readComments(child, path + pathSeparator());
            }
        }
    }

    /** The comment lines above the first key, up to a blank line, are the header; the key keeps the lines below. */
    private void readHeader(MappingNode node) {
        if (node.getValue().isEmpty() || !(node.getValue().get(0).getKeyNode() instanceof ScalarNode key)
                || comments.get(key.getValue()) == null || comments.get(key.getValue())[0] == null) {
            return;
        }
        List<CommentLine>[] kept = comments.get(key.getValue());
        List<String> header = new ArrayList<>();
        for (int i = 0; i < kept[0].size(); i++) {
            if (kept[0].get(i).getCommentType() == CommentType.BLANK_LINE) {
                if (!header.isEmpty()) {
                    options.header(String.join("\n", header));
                    kept[0] = kept[0].subList(i + 1, kept[0].size());
                }
                return;
            }
            header.add(kept[0].get(i).getValue().replaceFirst("^ ", ""));
        }
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && defaults() != null) {
            defaults().getValues(true).forEach((path, value) -> {
                if (!(value instanceof ConfigurationSection) && !isSet(path)) {
                    set(path, value);
                }
            });
        }
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n\n";
        Yaml yaml = yaml();
        Map<String, Object> plain = plain(this);
        if (plain.isEmpty()) {
            return header;
        }
        Node node = yaml.represent(plain);
        if (options.parseComments() && node instanceof MappingNode root) {
            writeComments(root, "");
            root.setEndComments(endComments);
        }
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return header + out;
    }

    private void writeComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) {
                continue;
            }
            String path = prefix + key.getValue();
            List<CommentLine>[] kept = comments.get(path);
            if (kept != null) {
                key.setBlockComments(kept[0]);
                if (tuple.getValueNode() instanceof ScalarNode value) {
                    value.setInLineComments(kept[1]);
                } else {
                    key.setInLineComments(kept[1]);
                }
            }
            if (tuple.getValueNode() instanceof MappingNode child) {
                writeComments(child, path + pathSeparator());
            }
        }
    }

    /** Sections as plain maps, also inside lists, for SnakeYAML to write. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            out.put(entry.getKey(), plainValue(entry.getValue()));
        }
        return out;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection section) {
            return plain(section);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) {
                out.add(plainValue(item));
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, plainValue(v)));
            return out;
        }
        return value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // a missing file loads as empty
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
