/*
 * Routes each posted notification to the observers registered for its id. It keeps one
 * java.util.Observable per id, which addObserver creates on first use and which stays in the map
 * even after its last observer is removed. The center's lock guards the map, but postNotification
 * holds it only for the lookup and notifies outside it, so observers run on the posting thread
 * while the center is unlocked. Posting for an id that was never observed does nothing.
 */
package com.adobe.creativesdk.foundation.internal.notification;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * In-process notification bus: observers register per notification id and receive each posted
 * AdobeNotification as the data argument of update(), on the thread that posts it.
 */
public class AdobeLocalNotificationCenter {
    private static final AdobeLocalNotificationCenter defaultCenter = new AdobeLocalNotificationCenter();
    private final Map<IAdobeNotificationID, NotificationObservable> observables = new HashMap<>();

    private static class NotificationObservable extends Observable {
        void post(AdobeNotification notification) {
            // Observable ignores notifyObservers unless setChanged was called first.
            setChanged();
            notifyObservers(notification);
        }
    }

    public static AdobeLocalNotificationCenter getDefaultNotificationCenter() {
        return defaultCenter;
    }

    public synchronized void addObserver(IAdobeNotificationID id, Observer observer) {
        NotificationObservable observable = observables.get(id);
        if (observable == null) {
            observable = new NotificationObservable();
            observables.put(id, observable);
        }
        observable.addObserver(observer);
    }

    public synchronized void removeObserver(IAdobeNotificationID id, Observer observer) {
        NotificationObservable observable = observables.get(id);
        if (observable != null && observer != null) {
            observable.deleteObserver(observer);
        }
    }

    public void postNotification(AdobeNotification notification) {
        NotificationObservable observable;
        synchronized (this) {
            observable = observables.get(notification.getId());
        }
        if (observable != null) {
            observable.post(notification);
        }
    }
}
