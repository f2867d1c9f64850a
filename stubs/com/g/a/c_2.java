// Stand-in for the Umeng analytics agent (MobclickAgent; not served by Maven): records the events
// and page resumes/pauses it is given in public lists, and logs them in debug mode.
package com.g.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class c_2 {
    // Scenario type
    public enum a_2 { E_UM_NORMAL }

    public static final class Event {
        public final String id;
        public final Map<String, String> params;
        public final int du;

        Event(String id, Map<String, String> params, int du) {
            this.id = id;
            this.params = params;
            this.du = du;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    // "resume:<activity class>" / "pause:<activity class>"
    public static final List<String> pages = Collections.synchronizedList(new ArrayList<>());
    public static a_2 scenario;
    public static boolean aR;
    public static boolean aQ;
    public static boolean debugMode;

    public static void onResume(Context context) {
        pages.add("resume:" + context.getClass().getName());
    }

    public static void onPause(Context context) {
        pages.add("pause:" + context.getClass().getName());
    }

    public static void D(Context context, String eventId) {
        record(eventId, null, 0);
    }

    public static void a(Context context, String eventId, Map<String, String> params) {
        record(eventId, params, 0);
    }

    public static void a(Context context, String eventId, Map<String, String> params, int du) {
        record(eventId, params, du);
    }

    public static void a(Context context, a_2 type) {
        scenario = type;
    }

    public static void aR(boolean on) {
        aR = on;
    }

    public static void aQ(boolean on) {
        aQ = on;
    }

    public static void setDebugMode(boolean on) {
        debugMode = on;
    }

    /**
     * Events are only kept in memory, in events, and logged when debugMode is set; the analytics
     * agent this stands in for also uploads them to its server.
     */
    private static void record(String id, Map<String, String> params, int du) {
        events.add(new Event(id, params, du));
        if (debugMode) android.util.Log.d("MobclickAgent", id + " " + params + " du=" + du);
    }
}
