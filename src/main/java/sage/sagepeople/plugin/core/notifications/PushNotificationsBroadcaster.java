/*
 * Fans out each received notification to the listeners registered on a single process-wide
 * instance. Delivery goes through broadcastToListeners, which is package-private, so only code in
 * this package can trigger it. Listeners sit in a synchronized hash set, so a listener registered
 * twice is called once, and the order of calls is not defined.
 */
package sage.sagepeople.plugin.core.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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
        // Adding a listener that is already registered has no effect, since the set compares by
        // equals and hashCode.
        notificationListeners.add(notificationListener);
    }

    public void cancelListener(NotificationListener notificationListener) {
        notificationListeners.remove(notificationListener);
    }

    void broadcastToListeners(MessageDetails messageDetails) {
        // Iterates a copy, so a listener may register or cancel during the broadcast, including from
        // inside its own callback.
        for (NotificationListener listener : new ArrayList<>(notificationListeners)) {
            listener.onNotificationReceived(messageDetails);
        }
    }

    public interface NotificationListener {
        void onNotificationReceived(MessageDetails messageDetails);
    }
}
