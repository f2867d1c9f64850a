// Stand-in for Tencent Mars Xlog, the native file appender (not served by Maven): lines at or above
// the level given to open are appended to <logDir>/<namePrefix>.xlog, and also go to android.util.Log
// while the console log is open.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Xlog implements Log.LogImp {
    private static final String LEVELS = "VDIWE";
    private static int level = Log.LEVEL_VERBOSE;
    private static boolean console = true;
    private static Writer out;

    public static synchronized void open(boolean isLoadLib, int level, int mode, String cacheDir, String logDir, String namePrefix) {
        Xlog.level = level;
        new File(logDir).mkdirs();
        try {
            out = new FileWriter(new File(logDir, namePrefix + ".xlog"), true);
        } catch (IOException e) {
            out = null;
        }
    }

    public static void setConsoleLogOpen(boolean open) {
        console = open;
    }

    @Override
    public void log(int level, String tag, String msg) {
        if (level < Xlog.level) return;
        if (console) android.util.Log.println(android.util.Log.VERBOSE + level, tag, msg);
        synchronized (Xlog.class) {
            if (out == null) return;
            try {
                out.write("[" + LEVELS.charAt(level) + "][" + System.currentTimeMillis() + "][" + tag + "] " + msg + "\n");
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }
}
