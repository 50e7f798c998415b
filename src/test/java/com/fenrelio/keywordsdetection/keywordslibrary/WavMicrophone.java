package com.fenrelio.keywordsdetection.keywordslibrary;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Plays 16-bit mono WAV speech into Robolectric's AudioRecord, one clip after another, then silence. */
public final class WavMicrophone implements ShadowAudioRecord.AudioRecordSource {

    public static final String SPEECH = "src/test/resources/speech/";

    private final short[] samples;
    private int position;
    private final Set<AudioRecord> recorders = Collections.newSetFromMap(new IdentityHashMap<>());
    private AudioRecord lastRecorder;

    private WavMicrophone(short[] samples) {
        this.samples = samples;
    }

    /** Every AudioRecord opened from now on reads the clips in turn, continuing where the last stopped. */
    public static WavMicrophone play(short[]... clips) {
        int length = 0;
        for (short[] clip : clips) length += clip.length;
        short[] all = new short[length];
        int offset = 0;
        for (short[] clip : clips) {
            System.arraycopy(clip, 0, all, offset, clip.length);
            offset += clip.length;
        }
        WavMicrophone microphone = new WavMicrophone(all);
        // Robolectric asks for the source on every read.
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (microphone) {
                microphone.recorders.add(record);
                microphone.lastRecorder = record;
            }
            return microphone;
        });
        return microphone;
    }

    /** The samples of a WAV file's data chunk. */
    public static short[] read(String path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int chunk = 12;
        while (!new String(wav.array(), chunk, 4, "US-ASCII").equals("data")) {
            chunk += 8 + wav.getInt(chunk + 4);
        }
        short[] samples = new short[wav.getInt(chunk + 4) / 2];
        wav.position(chunk + 8);
        wav.asShortBuffer().get(samples);
        return samples;
    }

    /** How many recorders have read from this microphone. */
    public synchronized int recordersRead() {
        return recorders.size();
    }

    /** The audio source of the recorder that read last, or -1 before any read. */
    public synchronized int lastAudioSource() {
        return lastRecorder == null ? -1 : lastRecorder.getAudioSource();
    }

    public synchronized int samplesRead() {
        return position;
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
            audioData[offset + i] = position < samples.length ? samples[position++] : 0;
        }
        return size;
    }
}
