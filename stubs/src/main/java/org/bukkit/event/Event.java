// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.event;

public abstract class Event {

    /** {@code isAsync}: whether the event is called off the main thread; the stand-in does not check it. */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
