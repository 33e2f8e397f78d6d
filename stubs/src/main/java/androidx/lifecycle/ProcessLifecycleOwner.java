/*
 * Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process, served only as an AAR).
 * One owner for the whole app: ON_CREATE once, ON_START/ON_RESUME when the first activity starts or
 * resumes, ON_PAUSE/ON_STOP when the last one pauses or stops (at once, without the real delay),
 * read from the application's activity callbacks. The real one is hooked up by a manifest provider
 * when the app starts; this one by ProcessStartShadow when the app is created (or by the first get()),
 * so it follows the app's activities from the start. A new application is a new process: its
 * lifecycle starts afresh. Observers are dispatched as the real registry does (annotated methods
 * included) and are brought up to the current state when added.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();
    private final ProcessLifecycle lifecycle = new ProcessLifecycle();

    private ProcessLifecycleOwner() {
    }

    public static LifecycleOwner get() {
        INSTANCE.lifecycle.attach(ActivityThread.currentApplication());
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private final class ProcessLifecycle extends Lifecycle implements Application.ActivityLifecycleCallbacks {
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private Application application;
        private State state = State.INITIALIZED;
        private int started;
        private int resumed;

        synchronized void attach(Application app) {
            if (app == null || app == application) return;
            if (application != null) application.unregisterActivityLifecycleCallbacks(this);
            application = app;
            observers.clear();
            started = 0;
            resumed = 0;
            app.registerActivityLifecycleCallbacks(this);
            move(Event.ON_CREATE);
        }

        private void move(Event event) {
            state = event.getTargetState();
            for (LifecycleEventObserver observer : new ArrayList<>(observers.values())) {
                observer.onStateChanged(ProcessLifecycleOwner.this, event);
            }
        }

        @Override
        public synchronized void addObserver(LifecycleObserver observer) {
            if (observers.containsKey(observer)) return;
            LifecycleEventObserver wrapped = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, wrapped);
            for (Event event : new Event[]{Event.ON_CREATE, Event.ON_START, Event.ON_RESUME}) {
                if (state.isAtLeast(event.getTargetState())) wrapped.onStateChanged(ProcessLifecycleOwner.this, event);
            }
        }

        @Override
        public synchronized void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        @Override
        public synchronized void onActivityStarted(Activity activity) {
            if (started++ == 0) move(Event.ON_START);
        }

        @Override
        public synchronized void onActivityResumed(Activity activity) {
            if (resumed++ == 0) move(Event.ON_RESUME);
        }

        @Override
        public synchronized void onActivityPaused(Activity activity) {
            if (resumed > 0 && --resumed == 0) move(Event.ON_PAUSE);
        }

        @Override
        public synchronized void onActivityStopped(Activity activity) {
            if (started > 0 && --started == 0) move(Event.ON_STOP);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
