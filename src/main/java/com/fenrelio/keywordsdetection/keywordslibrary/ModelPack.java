package com.fenrelio.keywordsdetection.keywordslibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;

/** Resolves model names to files: assets are copied into the files dir, .dm packs expanded. */
public final class ModelPack {

    private static final String MEL = "melspectrogram.onnx";
    private static final String EMBEDDING = "embedding_model.onnx";
    private static final String VAD = "silero_vad.onnx";

    private ModelPack() {}

    /**
     * An asset name is copied into the files dir, else an existing file path is used as is. A .dm
     * pack gives its first .onnx. Returns null when nothing is found.
     */
    public static String resolveAssetOrPathAndExpandDm(Context context, String assetOrPath) {
        String path = copyAssetIfExists(context, assetOrPath);
        if (path == null && new File(assetOrPath).isFile()) path = assetOrPath;
        if (path == null) return null;
        return DmUnpacker.expandDmReturnFirstOnnxIfNeeded(context, path, KeyWordsDetection.DM_DELIM);
    }

    public static String copyAssetIfExists(Context context, String assetName) {
        return KeyWordsDetection.copyAssetIfExists(context, assetName);
    }

    /** {melspectrogram, embedding_model, silero_vad} from asset layer1.dm, or null unless all three. */
    public static String[] resolveLayer1(Context context) {
        String layer1 = copyAssetIfExists(context, "layer1.dm");
        if (layer1 == null) return null;
        Map<String, String> picked = DmUnpacker.expandDmAndPick(context, layer1, KeyWordsDetection.DM_DELIM, MEL, EMBEDDING, VAD);
        if (picked.size() < 3) return null;
        return new String[]{picked.get(MEL), picked.get(EMBEDDING), picked.get(VAD)};
    }

    public static void debugModelPath(String tag, String message) {
        Log.d(tag, message);
    }
}
