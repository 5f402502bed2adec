package com.drarivia.app;

import com.android.volley.RequestQueue;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.classes.events.EventBusFactory;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.robolectric.DefaultTestLifecycle;

/**
 * After each test, runs the main looper until the app's HTTP requests under way have been answered
 * and handed over. Robolectric drops the main looper's pending messages between tests, while the
 * request queue (static in Utilities) lives on: an answer dropped that way leaves its request
 * unfinished, and the queue then holds every later identical GET (the exchange rates asked at each
 * start) behind it for the rest of the run.
 * Then it drops the app's manager, which keeps the first Application it is given (and so that
 * Application's preferences), and the subscribers of the app's event bus, since Robolectric leaves
 * a test's screens resumed: each test's Application, like each start on a device, starts anew.
 */
public class AppTestLifecycle extends DefaultTestLifecycle {
    @Override
    public void afterTest(Method method) {
        try {
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(Utilities.volleyRequestQueue);
            Idle.until(() -> {
                synchronized (requests) {
                    return requests.isEmpty();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        try {
            Field manager = DrariViaManager.class.getDeclaredField("mInstance");
            manager.setAccessible(true);
            manager.set(null, null);
            Field registry = EventBus.class.getDeclaredField("subscribers");
            registry.setAccessible(true);
            Field subscribers = registry.getType().getDeclaredField("subscribers");
            subscribers.setAccessible(true);
            ((Map<?, ?>) subscribers.get(registry.get(EventBusFactory.getEventBus()))).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.afterTest(method);
    }
}
