package de.evrono.appjobber.helper;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Log files for the feedback mail: written by the caller, handed on as a content Uri of the FileProvider.
 */
public class LoggerUtils {

    public interface OnLogFileCreated {
        void onLogFileCreated(Writer outfile) throws IOException;
    }

    /**
     * @return a content Uri of the new file {@code <name>.csv}, or null when it could not be written
     */
    public static Uri createLogFile(Context context, String name, OnLogFileCreated writer) {
        File dir = new File(context.getCacheDir(), "logs");
        File file = new File(dir, name + ".csv");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (Writer out = new FileWriter(file)) {
            writer.onLogFileCreated(out);
        } catch (IOException e) {
            Log.e("LoggerUtils", "log file not written", e);
            return null;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
