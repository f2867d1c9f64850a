// Stand-in for Tencent Mars xlog's Log (not served by Maven): hands each line to the LogImp set by
// setLogImp, and to android.util.Log until one is set.
package com.tencent.mars.xlog;

public class Log {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;

    public interface LogImp {
        void log(int level, String tag, String msg);
    }

    // android.util.Log priorities run VERBOSE(2)..ERROR(6) in the same order as the levels above.
    private static volatile LogImp logImp = (level, tag, msg) -> android.util.Log.println(android.util.Log.VERBOSE + level, tag, msg);

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static void d(String tag, String msg) {
        log(LEVEL_DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(LEVEL_INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(LEVEL_WARNING, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(LEVEL_ERROR, tag, msg);
    }

    // A null message is logged as "", as xlog does.
    private static void log(int level, String tag, String msg) {
        logImp.log(level, tag, msg == null ? "" : msg);
    }
}
