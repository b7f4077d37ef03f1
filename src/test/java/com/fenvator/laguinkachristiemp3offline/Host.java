package com.fenvator.laguinkachristiemp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part in runs: hands each started service its intents, one running instance a
 * class, runs its work to the end, and records the local broadcasts of the given actions.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<String, Service> running = new HashMap<String, Service>();
    private int startId;

    Host(String... actions) {
        // A new process: its own broadcast manager and cache registry, background tasks run in turn.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the service with ACTION_START and binds to it.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService startCacheService() {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
        start(intent);
        return ((ServiceBinder<AudioCacheService>) running.get(AudioCacheService.class.getName()).onBind(intent)).getService();
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            Class<Service> serviceClass = (Class<Service>) ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
            service = Robolectric.buildService(serviceClass, intent).create().get();
            running.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        run();
    }

    /**
     * Delivers the pending broadcasts and starts each service asked for, until none is left.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) start(next);
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) found = intent;
        }
        return found;
    }
}
