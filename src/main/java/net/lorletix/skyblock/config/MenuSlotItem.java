package net.lorletix.skyblock.config;

/**
 * Un emplacement d'un menu : son {@link #slot} et la {@link #template} de l'objet qui l'occupe.
 **/
public record MenuSlotItem(int slot, ItemTemplate template) {
}
