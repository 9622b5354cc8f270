/*
 * Plays Android's part for page tests under Robolectric. The constructor first clears the static
 * state that the playlist managers, AudioService and AudioCacheService keep between runs. It then
 * tells the shadow player and tag reader about every WAV under the assets. Last, it wires the
 * app's bind intents to services it builds itself. Each service class gets one ServiceController,
 * kept by class name, and binds, get and started intents all share it. run is the only pump: each
 * round it starts pending service intents, idles the main looper and sleeps until the condition
 * holds. destroy ends those services.
 */
package com.mivorio.dev626263.app689520;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Does Android's part for the app under Robolectric: runs the services the app starts and binds,
 * tells the player what a media file holds (one minute of sound each) and the tag reader the tags
 * that the app's WAV tracks hold.
 */
final class Host {
    /**
     * The path is relative, so the tests must run with the module directory as the working
     * directory.
     */
    private static final Path ASSETS = Paths.get("src/main/assets");
    // A WAV's LIST/INFO tags, by the reader's keys.
    private static final Map<String, Integer> INFO_KEYS = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST, "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR, "IGNR", MediaMetadataRetriever.METADATA_KEY_GENRE);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept by class name, so the same controller and service instance serve every bind, get and
     * start.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * These fields are static, so without this reset one test's playlists and caches would reach
     * the next.
     */
    Host() {
        // A new run of the app starts with none of the last run's state.
        Podcast27081_PlaylistManager.setCurrentPlaylist(null);
        Podcast27082_PlaylistManager.setLoadedPlaylist(null);
        Podcast27083_PlaylistManager.setCurrentPlaylist(null);
        Podcast27084_PlaylistManager.setCurrentPlaylist(null);
        Audio212702_PlaylistManager.setPlaylist(null);
        Audio212902_PlaylistManager.setCurrentPlaylist(null);
        Audio212906_PlaylistManager.setCurrentPlaylist(null);
        Audio212910_PlaylistManager.setLoadedPlaylist(null);
        AudioService.loadedPlaylist = null;
        AudioService.expandedPlaylist = null;
        AudioCacheService.registerCache("audio_cache.dat", null);
        for (int page = 27081; page <= 27084; page++) {
            AudioCacheService.registerCache("Podcast" + page + "_cache.dat", null);
        }
        // Any source not named otherwise plays for 60 seconds, and nothing fails to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An asset is known by where it lies in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (Stream<Path> assets = Files.walk(ASSETS)) {
            for (final Path wav : assets.filter(file -> file.toString().endsWith(".wav")).collect(Collectors.toList())) {
                this.tellTags(ASSETS.relativize(wav).toString());
            }
        }
        catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        // The pages bind with these actions.
        for (final String action : new String[] {"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
            // Both audio actions map to AudioService and so share one instance. Any other action
            // maps to AudioCacheService.
            final Class<? extends Service> bound = action.startsWith("audio") ? AudioService.class : AudioCacheService.class;
            final Intent intent = new Intent("com.mivorio.dev626263.app689520." + action, null, this.app, bound);
            // Robolectric returns this binder when the app binds with an equal intent, so the page
            // gets the same service instance that get returns.
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this.app, bound),
                    this.service(bound.getName(), intent).get().onBind(intent));
        }
    }

    private void tellTags(final String asset) throws IOException {
        final byte[] wav;
        try (InputStream in = this.app.getAssets().open(asset)) {
            wav = in.readAllBytes();
        }
        // RIFF sizes are little-endian 32-bit integers.
        final ByteBuffer riff = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        try (AssetFileDescriptor fd = this.app.getAssets().openFd(asset)) {
            final DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Chunks start after the 12-byte RIFF header. Each chunk has a 4-byte ID, a 4-byte
            // size and data padded to an even length. The next chunk is at chunk + 8 + size +
            // (size & 1); for a size of 25 that is 34 bytes on. Twelve bytes are needed to read
            // the ID, the size and a LIST's type.
            for (int chunk = 12; chunk + 12 <= wav.length; chunk += 8 + riff.getInt(chunk + 4) + (riff.getInt(chunk + 4) & 1)) {
                // The chunk's ID and the 4-byte type at offset 8 together must read LISTINFO, or
                // the chunk is skipped.
                if (!"LISTINFO".equals(new String(wav, chunk, 4, StandardCharsets.US_ASCII) + new String(wav, chunk + 8, 4, StandardCharsets.US_ASCII))) {
                    continue;
                }
                // Tags start after the list type and end with the chunk's data, at chunk + 8 +
                // size. Each tag uses the same header and even padding.
                for (int tag = chunk + 12; tag + 8 <= chunk + 8 + riff.getInt(chunk + 4); tag += 8 + riff.getInt(tag + 4) + (riff.getInt(tag + 4) & 1)) {
                    final Integer key = INFO_KEYS.get(new String(wav, tag, 4, StandardCharsets.US_ASCII));
                    if (key != null) {
                        ShadowMediaMetadataRetriever.addMetadata(source, key,
                                new String(wav, tag + 8, riff.getInt(tag + 4), StandardCharsets.UTF_8).replace("\0", ""));
                    }
                }
            }
        }
    }

    <T extends Service> T get(final Class<T> service) {
        // On the first call the service is built and created with a plain intent. Later calls
        // return the existing instance.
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
        // Time counts only the 10 ms sleeps, so 5000 ms allows at most 500 rounds. Looper work
        // makes the real wait longer.
        for (long waited = 0; waited < ms && !done.getAsBoolean(); waited += 10) {
            // Every pending start is handed on. A service that is already built receives
            // onStartCommand again and is not rebuilt.
            for (Intent started; (started = shadowOf(this.app).getNextStartedService()) != null; ) {
                this.service(started.getComponent().getClassName(), started).withIntent(started).startCommand(0, ++this.startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final check, so a condition met in the last round still counts.
        return done.getAsBoolean();
    }
}
