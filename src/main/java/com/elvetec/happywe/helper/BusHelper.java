package com.elvetec.happywe.helper;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus calls, on EventBus.getDefault(). Registering a subscriber that is already
 * registered, or unregistering one that is not, does nothing.
 */
public class BusHelper {

    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
