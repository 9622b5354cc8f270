package com.mivorio.dev626263.app689520;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: runs the services the app starts and binds,
 * and tells the player what a media file holds (one minute of sound each).
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        // A new run of the app starts with none of the last run's state.
        Podcast27081_PlaylistManager.setCurrentPlaylist(null);
        Podcast27082_PlaylistManager.setLoadedPlaylist(null);
        Podcast27083_PlaylistManager.setCurrentPlaylist(null);
        Podcast27084_PlaylistManager.setCurrentPlaylist(null);
        AudioService.loadedPlaylist = null;
        AudioService.expandedPlaylist = null;
        AudioCacheService.registerCache("audio_cache.dat", null);
        for (int page = 27081; page <= 27084; page++) {
            AudioCacheService.registerCache("Podcast" + page + "_cache.dat", null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The pages bind with these actions.
        for (final String action : new String[] {"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
            final Class<? extends Service> bound = action.startsWith("audio") ? AudioService.class : AudioCacheService.class;
            final Intent intent = new Intent("com.mivorio.dev626263.app689520." + action, null, this.app, bound);
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this.app, bound),
                    this.service(bound.getName(), intent).get().onBind(intent));
        }
    }

    <T extends Service> T get(final Class<T> service) {
        return service.cast(this.service(service.getName(), new Intent(this.app, service)).get());
    }

    private ServiceController<? extends Service> service(final String name, final Intent intent) {
        ServiceController<? extends Service> service = this.services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            }
            catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            this.services.put(name, service);
        }
        return service;
    }

    // Ends the run: its services are destroyed, so nothing of it hears the next run's broadcasts.
    void destroy() {
        for (final ServiceController<? extends Service> service : this.services.values()) {
            service.destroy();
        }
    }

    // Hands started services on and runs the main looper until done, for at most about ms.
    boolean run(final BooleanSupplier done, final long ms) throws InterruptedException {
        for (long waited = 0; waited < ms && !done.getAsBoolean(); waited += 10) {
            for (Intent started; (started = shadowOf(this.app).getNextStartedService()) != null; ) {
                this.service(started.getComponent().getClassName(), started).withIntent(started).startCommand(0, ++this.startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
