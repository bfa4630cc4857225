// Stand-in for the Bukkit event API (stubs/): the base of every event.
package org.bukkit.event;

public abstract class Event {

    /** The state behind Cancellable, for the events that implement it. */
    protected boolean cancelled;
}
