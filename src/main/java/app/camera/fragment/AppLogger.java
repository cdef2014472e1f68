package app.camera.fragment;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;

/**
 * Shared singleton. A null logFile turns file output off, while logcat output still depends on the
 * level.
 */
public final class AppLogger {
    public final static AppLogger INSTANCE = new AppLogger();
    public static File logFile;

    // Messages above debug level also go to logcat; all messages are appended to the log file if one is set.
    public final void writeLog(int logLevel, String msg, Throwable t) {
        try {
            // When t is null the stack trace string is empty, so msg is followed by a bare
            // newline.
            if (logLevel > Log.DEBUG) Log.println(logLevel, "NDIHXCamera", msg + "\n" + Log.getStackTraceString(t));

            File file = logFile;
            if (file != null) {
                String text = msg + "\n" + Log.getStackTraceString(t) + "\n";
                Charset charset = kotlin.text.Charsets.UTF_8;
                byte[] bytes = text.getBytes(charset);
                // The file is opened in append mode, so it only ever grows and earlier logs are
                // never truncated.
                FileOutputStream stream = new FileOutputStream(file, true);
                try {
                    stream.write(bytes);
                } catch (Throwable writeError) {
                    CloseableKt.closeFinally(stream, writeError);
                    throw writeError;
                }
                CloseableKt.closeFinally(stream, null);
            }
        } catch (Throwable error) {
            // Any failure, including a checked IOException from the file, reaches the caller
            // unchecked.
            throw sneakyThrow(error);
        }
    }

    // The throwable is not passed on.
    public static void debug(AppLogger appLogger, String msg, Throwable t, int defaultsMask) {
        appLogger.writeLog(Log.DEBUG, msg, null);
    }

    public final void error(String msg, Throwable tr) {
        writeLog(Log.ERROR, msg, tr);
    }

    // The throwable is not passed on.
    public static void warn(AppLogger appLogger, String msg, Throwable tr, int defaultsMask) {
        appLogger.writeLog(Log.WARN, msg, null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
