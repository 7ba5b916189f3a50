/*
 * Stand-in for the phone's hardware and system under Robolectric (not a device): the BLE feature,
 * granted permissions (what a phone grants an app that targets SDK 28: its legacy Bluetooth
 * permissions cover LE scans and connections, so BLUETOOTH_SCAN and BLUETOOTH_CONNECT are granted
 * with them), the system's start of CoreService for the activities that bind it, a screen
 * that draws the window every frame (animations such as the drawer's slide move on draws), a GPS
 * provider that is switched and given fixes, a microphone whose loudness is given (and that another
 * app may hold), media durations read from the tracks themselves, and visualizer captures of the
 * samples that play. Its nested shadows, the microphone and the visualizer, are listed in
 * robolectric.properties.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;

import com.teldenor.app.moment.service.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Phone {
    private static final Map<DataSource, Track> TRACKS = new ConcurrentHashMap<>();
    private static final List<MediaPlayer> PLAYERS = new CopyOnWriteArrayList<>();
    private static volatile double loudness = 0;
    private static volatile boolean microphoneBusy = false;
    /** How far east the phone has gone since setUp (m), and when its last fix came (ns). */
    private static double east;
    private static long lastFixNanos;

    private Phone() {
    }

    /** A track's samples (16-bit, first channel) and its sampling rate. */
    private static class Track {
        final int rate;
        final short[] samples;

        Track(int rate, short[] samples) {
            this.rate = rate;
            this.samples = samples;
        }
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Strip.NEAR.clear();
        TRACKS.clear();
        PLAYERS.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        DataSource.setFileDescriptorTransform(Phone::readTrack);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Track track = TRACKS.get(source);
            return new ShadowMediaPlayer.MediaInfo(track == null ? 0 : (int) (track.samples.length * 1000L / track.rate), 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
        setLoudness(0);
        microphoneBusy = false;
        east = 0;
        lastFixNanos = 0;
        // a 60 Hz screen: frames come as time passes, so endless animations take turns with the rest
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** What the system does for bindService(…, BIND_AUTO_CREATE): creates CoreService and hands on its binder. */
    public static CoreService startCoreService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CoreService.class);
        CoreService service = Robolectric.buildService(CoreService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                service.onBind(intent));
        return service;
    }

    /** Runs the main looper for the time given, drawing the activity's window every frame as a screen does. */
    public static void show(Activity activity, Duration duration) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (long ms = 0; ms < duration.toMillis(); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, duration.toMillis() - ms)));
            if (!decor.isLayoutRequested()) { // a screen draws what is laid out
                decor.draw(canvas);
            }
        }
    }

    public static void setLoudness(double decibels) {
        loudness = decibels;
    }

    /** While another app holds the microphone, a recorder made for it fails to initialise. */
    public static void setMicrophoneBusy(boolean busy) {
        microphoneBusy = busy;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setGps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** A GPS fix now, with the speed and accuracy given, as far east of the last as that speed went since it. */
    public static void gpsFix(float metresPerSecond, float accuracy) {
        long now = SystemClock.elapsedRealtimeNanos();
        if (lastFixNanos > 0) {
            east += metresPerSecond * (now - lastFixNanos) / 1e9;
        }
        lastFixNanos = now;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35 + east / (111320 * Math.cos(Math.toRadians(48.85))));
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(now);
        location.setSpeed(metresPerSecond);
        location.setAccuracy(accuracy);
        shadowOf(locationManager()).simulateLocation(location);
    }

    /** Reads a WAV track where the media player is given it, and names it by its place. */
    private static String readTrack(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(head, offset);
            if (head.getInt(0) != 0x46464952 || head.getInt(8) != 0x45564157) { // RIFF, WAVE
                return fd + " " + offset;
            }
            int rate = 0, channels = 1;
            long at = offset + 12;
            while (true) {
                ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                if (channel.read(chunk, at) < 8) {
                    return fd + " " + offset;
                }
                int id = chunk.getInt(0), size = chunk.getInt(4);
                ByteBuffer body = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
                channel.read(body, at + 8);
                if (id == 0x20746d66) { // fmt
                    channels = body.getShort(2);
                    rate = body.getInt(4);
                } else if (id == 0x61746164) { // data
                    short[] samples = new short[size / 2 / channels];
                    for (int i = 0; i < samples.length; i++) {
                        samples[i] = body.getShort(i * 2 * channels);
                    }
                    String name = "track@" + offset;
                    TRACKS.put(DataSource.toDataSource(name), new Track(rate, samples));
                    return name;
                }
                at += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            return fd + " " + offset;
        }
    }

    private static Track trackOf(MediaPlayer player) {
        return player == null ? null : TRACKS.get(shadowOf(player).getDataSource());
    }

    private static MediaPlayer playing() {
        for (MediaPlayer player : PLAYERS) {
            if (shadowOf(player).isReallyPlaying()) {
                return player;
            }
        }
        return null;
    }

    /** The microphone: it hears a square wave whose mean square is the loudness given, 10 * log10(a * a) dB. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate / 25 * channelCount * 2; // 40 ms of 16-bit frames
        }

        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int audioFormat, int bufferSize, int[] session, Parcel attributionSource, long nativeRecord, int sharedAudioHistoryMs,
                int halInputFlags) {
            return microphoneBusy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return 0;
        }

        @Implementation
        protected int native_read_in_short_array(short[] buffer, int offset, int size, boolean blocking) {
            short a = (short) Math.min(Short.MAX_VALUE, Math.round(Math.pow(10, loudness / 20)));
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = (short) (i % 2 == 0 ? a : -a);
            }
            return size;
        }
    }

    /** The visualizer: while it is enabled, it captures what plays at the rate the app asked for. */
    @Implements(android.media.audiofx.Visualizer.class)
    public static class Visualizer extends ShadowVisualizer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable capture = this::capture;
        private long periodMs = 100;
        private boolean on;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        @Override
        @Implementation
        protected int setDataCaptureListener(android.media.audiofx.Visualizer.OnDataCaptureListener listener,
                                             int rate, boolean waveform, boolean fft) {
            periodMs = rate > 0 ? 1000000L / rate : 100;
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }

        @Override
        @Implementation
        protected int native_setEnabled(boolean enabled) {
            on = enabled;
            handler.removeCallbacks(capture);
            if (enabled) {
                setSource(new VisualizerSource() {
                    @Override
                    public int getSamplingRate() {
                        MediaPlayer player = playing();
                        Track track = trackOf(player);
                        return track == null ? 44100000 : track.rate * 1000;
                    }

                    @Override
                    public int getWaveForm(byte[] waveform) {
                        MediaPlayer player = playing();
                        Track track = trackOf(player);
                        int from = track == null ? 0 : (int) ((long) player.getCurrentPosition() * track.rate / 1000);
                        for (int i = 0; i < waveform.length; i++) {
                            int at = from + i;
                            int sample = track != null && at < track.samples.length ? track.samples[at] : 0;
                            waveform[i] = (byte) ((sample >> 8) + 128); // unsigned 8-bit, 128 is silence
                        }
                        return 0;
                    }
                });
                handler.postDelayed(capture, periodMs);
            }
            return super.native_setEnabled(enabled);
        }

        @Override
        @Implementation
        protected void native_release() {
            on = false;
            handler.removeCallbacks(capture);
            super.native_release();
        }

        private void capture() {
            if (on) {
                if (playing() != null) {
                    triggerDataCapture();
                }
                handler.postDelayed(capture, periodMs);
            }
        }
    }
}
