package net.lorletix.skyblock.gui;

import org.bukkit.entity.Player;

/**
 * A menu over several pages. Subclasses slice their own list by {@link #page} and draw their own
 * navigation buttons.
 */
public abstract class PaginatedMenu extends Menu {

    /** The page shown, from 0. */
    protected int page;

    protected PaginatedMenu(Player viewer) {
        super(viewer);
    }

    /** At least one. */
    protected abstract int getTotalPages();

    /** Does nothing on the last page. */
    protected void nextPage() {
        if (page < getTotalPages() - 1) {
            page++;
            refresh();
        }
    }

    /** Does nothing on the first page. */
    protected void prevPage() {
        if (page > 0) {
            page--;
            refresh();
        }
    }
}
