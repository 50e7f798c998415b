package com.fenrelio.keywordsdetection.keywordslibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Expands .dm model packs: parts split by a delimiter, each part a ustar archive, extracted into
 * a folder of the files dir named after the pack. The tar and delimiter logic lives in
 * KeyWordsDetection.
 */
public final class DmUnpacker {

    private static final String TAG = "DmUnpacker";

    private DmUnpacker() {}

    /** A .dm path gives its first .onnx (null if it holds none or can't be read); others stay. */
    public static String expandDmReturnFirstOnnxIfNeeded(Context context, String path, String delim) {
        if (!path.endsWith(".dm")) return path;
        File onnx = KeyWordsDetection.findFirstFileWithExtension(expand(context, path, delim), ".onnx");
        return onnx != null ? onnx.getAbsolutePath() : null;
    }

    /** Maps each wanted base name found in the expanded pack to its file path. */
    public static Map<String, String> expandDmAndPick(Context context, String dmPath, String delim,
                                                      String... wantedNames) {
        Map<String, String> picked = new HashMap<>();
        File dir = expand(context, dmPath, delim);
        for (String name : wantedNames) {
            File found = KeyWordsDetection.findFileByExactName(dir, name);
            if (found != null) picked.put(name, found.getAbsolutePath());
        }
        return picked;
    }

    private static File expand(Context context, String dmPath, String delim) {
        File outDir = new File(context.getFilesDir(), "dm_" + new File(dmPath).getName());
        try {
            byte[] data = KeyWordsDetection.readAllBytes(dmPath);
            for (int[] part : KeyWordsDetection.splitByDelimiter(data, delim.getBytes(StandardCharsets.UTF_8))) {
                KeyWordsDetection.extractTarFromBuffer(data, part[0], part[1], outDir);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to expand " + dmPath, e);
        }
        return outDir;
    }
}
