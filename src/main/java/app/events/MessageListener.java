package app.events;

/**
 * Receives the messages broadcast on the {@link MessageBus}.
 */
public interface MessageListener {

    /**
     * Called on the broadcasting thread.
     * @param message the broadcast message
     */
    void onMessage(String message);
}
