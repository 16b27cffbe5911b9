package app.events;

import java.util.ArrayList;
import java.util.List;

/**
 * App wide message bus.
 */
public class MessageBus {
    private List<MessageListener> listeners;
    private static MessageBus instance;

    /**
     * Private constructor
     */
    private MessageBus() {
        listeners = new ArrayList<>();
    }

    /**
     * Singleton getter
     * @return singleton instance
     */
    public static synchronized MessageBus getInstance() {
        // Synchronized, so concurrent first calls still create only one instance.
        if(instance == null) {
            instance = new MessageBus();
        }
        return instance;
    }

    /**
     * Submit a listener
     * @param listener listening for messages
     */
    public void addListener(MessageListener listener) {
        // Duplicates are kept, so a listener added twice gets each message twice. A single remove
        // drops only one of them.
        listeners.add(listener);
    }

    /**
     * Broadcast a message
     * @param message to be broadcast
     */
    public void broadcast(String message) {
        // Listeners run synchronously on the broadcasting thread, in the order they were added.
        for (MessageListener listener : listeners) {
            listener.onMessage(message);
        }
    }

    /**
     * Remove a listener
     * @param listener to be removed
     */
    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

}
