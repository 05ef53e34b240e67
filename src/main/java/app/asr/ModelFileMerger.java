/*
 * Joins downloaded part files, byte for byte and in array order, into one zip under the app's
 * files folder and returns that file. The output name is fixed, so each call overwrites the zip
 * written by the previous call.
 */
package app.asr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins the downloaded parts, in the order given, into the model zip in the files folder.
 */
public final class ModelFileMerger {
    public final Context context;

    public ModelFileMerger(Context context) {
        this.context = context;
    }

    public File mergeFiles(String[] paths) throws IOException {
        File outputFile = new File(context.getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20.zip");
        // FileOutputStream truncates any earlier zip, and an empty paths array leaves an empty
        // file. If a part cannot be opened, the exception reaches the caller and the partly
        // written zip stays on disk.
        try (OutputStream out = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[65536];
            for (String path : paths) {
                try (InputStream in = new FileInputStream(path)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        return outputFile;
    }
}
