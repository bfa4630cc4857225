// Stand-in for the Bukkit event API (stubs/): an event that a handler may cancel.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
