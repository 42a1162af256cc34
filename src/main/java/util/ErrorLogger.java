package util;

import android.util.Log;

/** Logs caught errors of the app under one tag. */
public final class ErrorLogger {
    private static final String TAG = "WellaRen";

    private ErrorLogger() {
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void logException(Exception ex) {
        log(ex);
    }

    public static void logError(Error er) {
        log(er);
    }
}
