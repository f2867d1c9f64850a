// Stand-in for the Toutiao AppLog class (not served by Maven): keeps the config callback and the
// header it is given, and records page resumes/pauses in a public list.
package com.f.a.a.b;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a_2 {
    public static Context context;
    public static com.f.a.a.a_2 config;
    public static final Map<String, Object> header = Collections.synchronizedMap(new HashMap<>());
    // Set true by the app; read as the log switch of com.f.a.a.c.a_2.
    public static volatile boolean logEnabled;
    // "resume:<activity class>" / "pause:<activity class>"
    public static final List<String> pages = Collections.synchronizedList(new ArrayList<>());

    public static void a(Context context, com.f.a.a.a_2 config) {
        a_2.context = context.getApplicationContext();
        a_2.config = config;
    }

    public static void b(Map<String, Object> header) {
        a_2.header.putAll(header);
    }

    public static void aN(boolean on) {
        logEnabled = on;
    }

    public static void onResume(Context context) {
        pages.add("resume:" + context.getClass().getName());
    }

    public static void onPause(Context context) {
        pages.add("pause:" + context.getClass().getName());
    }
}
