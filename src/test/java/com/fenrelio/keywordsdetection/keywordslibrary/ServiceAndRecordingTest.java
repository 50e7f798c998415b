/*
 * Robolectric tests exercise KeyWordsDetection's service, recording and settings helpers and read
 * each result back from Robolectric's shadow application or the app's files directories. They
 * cover starting and stopping MicrophoneService as a microphone foreground service, writing stored
 * frames to 16 kHz mono WAV files and listing them, and the battery-optimisation request.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The foreground microphone service, WAV recordings and the battery-optimisation request. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAndRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh detector
     * and an empty frame buffer. close releases it afterwards.
     */
    private final KeyWordsDetection detector = new KeyWordsDetection(app, "hey_jarvis_v0.1.onnx", 0.5f, 3);

    @After
    public void close() {
        detector.close();
    }

    @Test
    public void foregroundServiceRunsWithItsNotification() {
        // Under Robolectric, starting the service only queues an intent on the shadow application.
        // ServiceController then runs create and onStartCommand with flags 0 and start id 1 to
        // bring the service up.
        detector.startForegroundService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MicrophoneService.class.getName(), started.getComponent().getClassName());

        ServiceController<MicrophoneService> controller = Robolectric.buildService(MicrophoneService.class, started);
        MicrophoneService service = controller.create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification must be ongoing, and the service must be typed as a microphone
        // foreground service.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());

        // Stopping is likewise only recorded on the shadow, so the controller's destroy ends the
        // service instance it created.
        detector.stopForegroundService();
        assertEquals(MicrophoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void storedFramesAreFlushedToA16kMonoWav() throws Exception {
        // Five 16-bit samples make 10 data bytes. The file is therefore 44 header bytes plus 10,
        // and the RIFF size at offset 4 is 36 + 10 = 46. Channels (1) sit at 22, the rate (16000)
        // at 24, bits per sample (16) at 34 and the data size (10) at 40, little-endian as WAV
        // requires.
        short[] first = {1, -2, 3};
        short[] second = {400, -500};
        detector.storeFrame(first, 3);
        detector.storeFrame(second, 2);

        detector.flushBufferToWav("a.wav");

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(app.getFilesDir(), "a.wav").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 10, wav.capacity());
        assertEquals(36 + 10, wav.getInt(4));
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(10, wav.getInt(40));
        short[] samples = new short[5];
        wav.position(44);
        wav.asShortBuffer().get(samples);
        assertEquals("[1, -2, 3, 400, -500]", java.util.Arrays.toString(samples));

        String copy = detector.getRecordingWav();
        // getRecordingWav returns a copy under the external files directory's MyAppFiles folder
        // with the same name, and the copy has the same byte length as the original.
        assertEquals(new File(new File(app.getExternalFilesDir(null), "MyAppFiles"), "a.wav").getAbsolutePath(), copy);
        assertEquals(wav.capacity(), new File(copy).length());
    }

    @Test
    public void recordingsAreListedNewestFirstAndTheLast100Kept() throws Exception {
        // 50000 samples exceed the 48000 kept. Dropping the oldest 2000 removes index 1999 (value
        // 7) and leaves index 2000 (value 9) as the first sample, so the data is 48000 × 2 = 96000
        // bytes.
        short[] frame = new short[50000];
        frame[1999] = 7;
        frame[2000] = 9;
        detector.storeFrame(frame, frame.length);
        // Each flush writes the same buffer again. rec101 still holds all 96000 bytes, so flushing
        // does not empty the buffer.
        for (int i = 1; i <= 101; i++) detector.flushBufferToWav("rec" + i + ".wav");

        String[] recordings = detector.getRecordingWavArray();

        assertEquals(100, recordings.length);
        assertTrue(recordings[0].endsWith("rec101.wav"));
        assertTrue(recordings[99].endsWith("rec2.wav"));
        assertFalse(new File(app.getFilesDir(), "rec1.wav").exists());
        // An oversized frame keeps only its newest 48000 samples.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(recordings[0]).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(96000, wav.getInt(40));
        assertEquals(9, wav.getShort(44));
    }

    @Test
    public void batteryOptimisationAsksTheSettingsScreenForThisApp() {
        // The intent is started from the application context rather than an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK. The data is a package: URI naming this
        // app.
        detector.ignoreBatteryOptimization();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
