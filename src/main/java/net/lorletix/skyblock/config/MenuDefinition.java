package net.lorletix.skyblock.config;

import java.util.Map;

import org.bukkit.Material;

/**
 * Un menu declaratif : titre, taille, emplacements nommes et decors ({@link #frame},
 * {@link #accent}).
 **/
public record MenuDefinition(String title, int size, Map<String, MenuSlotItem> items, Material frame, Material accent) {
    /**
     * Constructeur sans decor.
     **/
    public MenuDefinition(final String title, final int size, final Map<String, MenuSlotItem> items) {
        // A menu built this way has no decoration: frame() and accent() return null.
        this(title, size, items, null, null);
    }

    /**
     * L'emplacement nomme, ou {@code null} si la config ne l'a pas defini.
     **/
    public MenuSlotItem item(final String key) {
        // A slot missing from the config gives null, so callers must check before placing an item.
        return this.items.get(key);
    }
}
