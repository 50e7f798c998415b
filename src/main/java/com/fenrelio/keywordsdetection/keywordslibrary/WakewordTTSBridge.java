/*
 * Keeps a weakly held set of wake-word detectors and one shared TTS flag, both guarded by a single
 * lock. Detectors join through register, which hands them the current flag, and leave through
 * unregister. The begin and end calls flip the flag and push it to a copy of the set outside the
 * lock. shouldUseAECRouting combines the routing configuration, whether any detector is listening,
 * and whether output is on an eligible built-in route.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/** Process-wide registry of wake-word detectors that shares the current TTS state with them. */
public final class WakewordTTSBridge {

    private static final String TAG = "WakewordTTSBridge";
    private static final Object LOCK = new Object();
    /**
     * The WeakHashMap lets unreferenced detectors drop out without unregister; the set is not
     * thread-safe, so every access holds LOCK.
     */
    private static final Set<KeyWordsDetection> ACTIVE_DETECTORS =
            Collections.newSetFromMap(new WeakHashMap<KeyWordsDetection, Boolean>());

    /**
     * Not volatile: it is read and written only inside LOCK.
     */
    private static boolean ttsActive = false;
    /**
     * Taken from the first registered detector with a context; volatile because
     * shouldUseAECRouting reads it outside LOCK.
     */
    private static volatile Context appContext;

    private WakewordTTSBridge() {}

    public static void register(KeyWordsDetection detection) {
        boolean active;
        synchronized (LOCK) {
            ACTIVE_DETECTORS.add(detection);
            active = ttsActive;
            if (appContext == null) {
                Context context = detection.getContext();
                if (context != null) {
                    appContext = context.getApplicationContext();
                }
            }
        }
        // This runs outside LOCK so detector code cannot block other callers, and a new detector
        // starts with the current TTS state. A change made on another thread meanwhile may have
        // reached the detector first, so the state is read again until the last one applied holds.
        while (true) {
            detection.setTTSActive(active);
            synchronized (LOCK) {
                if (ttsActive == active) break;
                active = ttsActive;
            }
        }
    }

    public static void unregister(KeyWordsDetection detection) {
        synchronized (LOCK) {
            ACTIVE_DETECTORS.remove(detection);
        }
    }

    public static void beginWakeWordDuringTTS() {
        updateTTSState(true);
    }

    public static void endWakeWordDuringTTS() {
        updateTTSState(false);
    }

    private static void updateTTSState(boolean active) {
        ArrayList<KeyWordsDetection> snapshot;
        synchronized (LOCK) {
            // Repeated begin or end calls return here without notifying detectors again.
            if (ttsActive == active) {
                return;
            }
            ttsActive = active;
            // Copying under the lock lets the callbacks run unlocked while other threads register
            // or unregister.
            snapshot = new ArrayList<>(ACTIVE_DETECTORS);
        }
        Log.i(TAG, "Wake-word TTS state=" + active + " detectors=" + snapshot.size());
        for (KeyWordsDetection detection : snapshot) {
            if (detection == null) {
                continue;
            }
            // A detector that throws is logged and skipped so the rest still receive the new
            // state.
            try {
                detection.setTTSActive(active);
            } catch (Throwable t) {
                Log.w(TAG, "Could not update a wake-word detector", t);
            }
        }
    }

    /** AEC routing is used only when requested, a detector is listening, and the speaker route is eligible. */
    public static boolean shouldUseAECRouting() {
        WakewordAudioRoutingConfig.Snapshot config = WakewordAudioRoutingConfig.getCurrent();
        if (!config.isAECRegularRequested() && !config.isAECDuringTTSRequested()) {
            return false;
        }
        synchronized (LOCK) {
            boolean hasActiveDetector = false;
            for (KeyWordsDetection detection : ACTIVE_DETECTORS) {
                if (detection != null && detection.isActivelyListeningForTTSRouting()) {
                    hasActiveDetector = true;
                    break;
                }
            }
            if (!hasActiveDetector) {
                return false;
            }
        }
        // If no registered detector had a context, appContext is null and this returns false.
        return isPhysicalSpeakerRouteActive(appContext);
    }

    /**
     * Checks the route newest API first: devices for voice-communication attributes on API 33+,
     * the communication device on API 31+, then legacy headset and output checks. An empty, null
     * or failing newer query falls through to the next step.
     */
    public static boolean isPhysicalSpeakerRouteActive(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                AudioAttributes attributes =
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build();
                List<AudioDeviceInfo> routedDevices =
                        audioManager.getAudioDevicesForAttributes(attributes);
                if (routedDevices != null && !routedDevices.isEmpty()) {
                    for (AudioDeviceInfo device : routedDevices) {
                        // Every routed device must be eligible; one headset or external device
                        // among them gives false.
                        if (!isAECEligibleOutput(device)) {
                            return false;
                        }
                    }
                    return true;
                }
            } catch (Throwable t) {
                Log.w(TAG, "Could not query communication route by attributes", t);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
                if (communicationDevice != null) {
                    return isAECEligibleOutput(communicationDevice);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Could not query selected communication device", t);
            }
        }

        // A wired, SCO or A2DP route, or any output other than earpiece, speaker or telephony,
        // counts as external. An exception gives false, not the final true.
        try {
            if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn()) {
                return false;
            }
            if (audioManager.isBluetoothA2dpOn()) {
                return false;
            }
            for (AudioDeviceInfo device :
                    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (isExternalOrHeadsetOutput(device)) {
                    return false;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not determine legacy audio route", t);
            return false;
        }
        return true;
    }

    /**
     * Accepts bus outputs beside earpiece and speaker, while isExternalOrHeadsetOutput instead
     * tolerates telephony.
     */
    private static boolean isAECEligibleOutput(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                || type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                || type == AudioDeviceInfo.TYPE_BUS;
    }

    private static boolean isExternalOrHeadsetOutput(AudioDeviceInfo device) {
        // A null device counts as external, so the legacy check returns false.
        if (device == null) {
            return true;
        }
        int type = device.getType();
        return type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                && type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                && type != AudioDeviceInfo.TYPE_TELEPHONY;
    }
}
