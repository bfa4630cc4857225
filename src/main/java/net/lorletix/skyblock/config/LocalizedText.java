package net.lorletix.skyblock.config;

import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Un ecrit d'une config : la valeur ecrite dans la section l'emporte, a defaut la
 * traduction de la cle, a defaut le repli.
 **/
public final class LocalizedText {
    private LocalizedText() {
    }

    /**
     * Resout un texte : le champ ecrit d'abord (s'il n'est pas une section), puis la cle
     * traduite, puis le repli.
     **/
    public static String text(final ConfigurationSection section, final String field,
            final Function<String, String> lang, final String key, final String fallback) {
        // A field that holds a section is not read as text, so lookup goes on to the translation.
        if (section != null && section.isSet(field) && !section.isConfigurationSection(field)) {
            final String own = section.getString(field);
            if (own != null) {
                return own;
            }
        }
        // A null key skips the lookup. A null answer from lang counts as no translation.
        final String translated = key == null ? null : lang.apply(key);
        return translated != null ? translated : fallback;
    }

    /**
     * La variante en lignes : une valeur unique ecrite dans le champ devient une liste
     * d'une ligne.
     **/
    public static List<String> lines(final ConfigurationSection section, final String field,
            final Function<String, List<String>> lang, final String key, final List<String> fallback) {
        if (section != null && section.isSet(field) && !section.isConfigurationSection(field)) {
            // An empty list written in the field is returned as it is, so it hides the
            // translation. TextsToLang writes such lists for texts the administrator removed.
            if (section.isList(field)) {
                // Copies are unmodifiable, so callers cannot change the config's lists.
                return List.copyOf(section.getStringList(field));
            }
            final String single = section.getString(field);
            if (single != null) {
                return List.of(single);
            }
        }
        final List<String> translated = key == null ? null : lang.apply(key);
        // Only the translated list is copied. The fallback is returned as it was passed.
        return translated != null ? List.copyOf(translated) : fallback;
    }
}
