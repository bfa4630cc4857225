// Stand-in for the Bukkit event API (stubs/): marks a listener method that receives the event of its one parameter.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the handler is skipped for an event that is already cancelled. */
    boolean ignoreCancelled() default false;
}
