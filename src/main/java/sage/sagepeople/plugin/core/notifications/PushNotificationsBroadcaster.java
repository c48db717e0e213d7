package sage.sagepeople.plugin.core.notifications;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide fan-out of received notifications. getInstance is not synchronised.
 */
public class PushNotificationsBroadcaster {

    private static PushNotificationsBroadcaster INSTANCE;
    private final Set<NotificationListener> notificationListeners = Collections.synchronizedSet(new HashSet<NotificationListener>());


    private PushNotificationsBroadcaster(){};

    public static PushNotificationsBroadcaster getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PushNotificationsBroadcaster();
        }
        return INSTANCE;
    }

    public void registerListener(NotificationListener notificationListener) {
        notificationListeners.add(notificationListener);
    }

    public void cancelListener(NotificationListener notificationListener) {
        notificationListeners.remove(notificationListener);
    }

    void broadcastToListeners(MessageDetails messageDetails) {
        // Iterating a synchronizedSet without holding its lock can throw
        // ConcurrentModificationException if a listener registers or cancels during the broadcast,
        // including from inside its own callback.
        for (NotificationListener listener : notificationListeners) {
            listener.onNotificationReceived(messageDetails);
        }
    }

    public interface NotificationListener {
        void onNotificationReceived(MessageDetails messageDetails);
    }
}
