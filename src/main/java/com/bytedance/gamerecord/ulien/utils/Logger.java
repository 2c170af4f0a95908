/*
 * Static logging front end: each level has a variant that rewrites the tag through formatTag and a
 * Raw variant that passes it unchanged. Every call goes to the installed ILogger when one is set,
 * or to android.util.Log otherwise. setLogger and removeLogger manage the single sLogger slot
 * under the class lock. The first logger is stored directly, a second turns the slot into a
 * CompositeLogger holding both, and later ones are added to that composite, which sends each call
 * to its members.
 */
package com.bytedance.gamerecord.ulien.utils;

import android.util.Log;

import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.Observers;

public final class Logger {
    public static final String TAG = "GameREC";

    public static final boolean DEBUG = false;

    /**
     * Held for callers through isDebug and setDebug; the logging methods here log whatever its
     * value.
     */
    private static boolean sDebug = false;

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean sDebug) {
        Logger.sDebug = sDebug;
    }

    /**
     * Either null, a single logger, or a CompositeLogger; only setLogger and removeLogger change
     * it, always under the Logger.class lock.
     */
    private static ILogger sLogger;

    public static void setLogger(ILogger logger) {
        final ILogger wrappedLogger = (ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord");
        synchronized (Logger.class) {
            // First registration: the logger is stored as is, with no composite.
            if (sLogger == null) {
                sLogger = wrappedLogger;
            } else {
                // Second registration: the existing logger is moved into a new composite before
                // the new one is added. For example, setLogger(A) stores A, setLogger(B) gives a
                // composite of A and B, and setLogger(C) adds C to it.
                if (!ZeusTransformUtils.instanceOf(sLogger, CompositeLogger.class)) {
                    CompositeLogger compositeLogger = new CompositeLogger();
                    compositeLogger.add(sLogger);
                    sLogger = compositeLogger;
                }
                ((CompositeLogger) ZeusTransformUtils.preCheckCast(sLogger, CompositeLogger.class, "jaldalix.plugin.screenrecord")).add(wrappedLogger);
            }
        }
    }

    public static void removeLogger(ILogger logger) {
        final ILogger wrappedLogger = (ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord");
        synchronized (Logger.class) {
            // Matches by reference against the wrapped argument; if sLogger is a single different
            // logger, nothing changes.
            if (sLogger == wrappedLogger) {
                sLogger = null;
            } else if (ZeusTransformUtils.instanceOf(sLogger, CompositeLogger.class)) {
                ((CompositeLogger) ZeusTransformUtils.preCheckCast(sLogger, CompositeLogger.class, "jaldalix.plugin.screenrecord")).remove(wrappedLogger);
            }
        }
    }

    /**
     * The Raw variants pass the tag unchanged, while the others prefix it with formatTag. sLogger
     * is read here once, without the lock that setLogger and removeLogger take.
     */
    public static int vRaw(String tag, String message) {
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.v(tag, message);
        }
        return Log.v(tag, message);
    }

    public static int v(String tag, String message) {
        String finalTag = formatTag(tag);
        // Copying to a local means a removeLogger that nulls sLogger between the check and the
        // call cannot cause a NullPointerException.
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.v(finalTag, message);
        }
        // With no logger installed, the result is what android.util.Log returns.
        return Log.v(finalTag, message);
    }

    public static int dRaw(String tag, String message) {
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.d(tag, message);
        }
        return Log.d(tag, message);
    }

    public static int d(String tag, String message) {
        String finalTag = formatTag(tag);
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.d(finalTag, message);
        }
        return Log.d(finalTag, message);
    }

    public static int iRaw(String tag, String message) {
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.i(tag, message);
        }
        return Log.i(tag, message);
    }

    public static int i(String tag, String message) {
        String finalTag = formatTag(tag);
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.i(finalTag, message);
        }
        return Log.i(finalTag, message);
    }

    public static int wRaw(String tag, String message) {
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.w(tag, message);
        }
        return Log.w(tag, message);
    }

    /**
     * For example, w("Rec", "x") logs under the tag "GameREC[Rec]", while wRaw("Rec", "x") logs
     * under "Rec".
     */
    public static int w(String tag, String message) {
        String finalTag = formatTag(tag);
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.w(finalTag, message);
        }
        return Log.w(finalTag, message);
    }

    public static int eRaw(String tag, String message) {
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(tag, message);
        }
        return Log.e(tag, message);
    }

    public static int e(String tag, String message) {
        String finalTag = formatTag(tag);
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(finalTag, message);
        }
        return Log.e(finalTag, message);
    }

    /**
     * Same routing as e with a throwable, but the tag is used unformatted.
     */
    public static int eRawWithThrowable(String tag, String message, Throwable throwable) {
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(tag, message, throwable);
        }
        return Log.e(tag, message, throwable);
    }

    public static int e(String tag, String message, Throwable throwable) {
        String finalTag = formatTag(tag);
        final ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(finalTag, message, throwable);
        }
        return Log.e(finalTag, message, throwable);
    }

    // Stack trace text, cut to at most 2048 characters.
    public static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(Log.getStackTraceString(throwable));
        // Shorter traces are returned whole; for example, a 5000-character trace returns only its
        // first 2048 characters.
        if (builder.length() < 2048) {
            return builder.toString();
        }
        return builder.substring(0, 2048);
    }

    public static String formatTag(String tag) {
        // A null tag still formats, giving "GameREC[null]".
        return String.format("%s[%s]", TAG, tag);
    }

    /**
     * The int each method returns is handed back unchanged by the matching Logger method.
     */
    public interface ILogger {
        int v(String tag, String message);

        int d(String tag, String message);

        int i(String tag, String message);

        int w(String tag, String message);

        int e(String tag, String message);

        int e(String tag, String message, Throwable throwable);
    }

    // Forwards every call to all registered loggers.
    public static class CompositeLogger extends Observers<ILogger> implements ILogger {
        /**
         * Package-private: setLogger creates it when a second logger is registered.
         */
        CompositeLogger() {
        }

        /**
         * Each member is passed through wrapperContextForParams again before it is called.
         */
        private static void forwardVerbose(String tag, String message, ILogger logger) {
            ((ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord")).v(tag, message);
        }

        @Override
        public int v(String tag, String message) {
            forEach(logger -> forwardVerbose(tag, message, logger));
            // Returns 0 whatever the members return, so callers of Logger see 0 whenever a
            // composite is installed.
            return 0;
        }

        private static void forwardDebug(String tag, String message, ILogger logger) {
            ((ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord")).d(tag, message);
        }

        @Override
        public int d(String tag, String message) {
            forEach(logger -> forwardDebug(tag, message, logger));
            return 0;
        }

        private static void forwardInfo(String tag, String message, ILogger logger) {
            ((ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord")).i(tag, message);
        }

        @Override
        public int i(String tag, String message) {
            forEach(logger -> forwardInfo(tag, message, logger));
            return 0;
        }

        private static void forwardWarn(String tag, String message, ILogger logger) {
            ((ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord")).w(tag, message);
        }

        @Override
        public int w(String tag, String message) {
            forEach(logger -> forwardWarn(tag, message, logger));
            return 0;
        }

        private static void forwardError(String tag, String message, ILogger logger) {
            ((ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord")).e(tag, message);
        }

        @Override
        public int e(String tag, String message) {
            forEach(logger -> forwardError(tag, message, logger));
            return 0;
        }

        private static void forwardErrorWithThrowable(String tag, String message, Throwable throwable, ILogger logger) {
            ((ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class, "jaldalix.plugin.screenrecord")).e(tag, message, throwable);
        }

        @Override
        public int e(String tag, String message, Throwable throwable) {
            // The throwable goes to every member unchanged, together with the tag as received.
            forEach(logger -> forwardErrorWithThrowable(tag, message, throwable, logger));
            return 0;
        }
    }
}
