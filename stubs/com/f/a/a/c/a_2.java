// Stand-in for the Toutiao AppLog event sender (onEventV3; not served by Maven): records each event
// with its JSON params in a public list.
package com.f.a.a.c;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {
    public static final class Event {
        public final String id;
        public final JSONObject params;

        Event(String id, JSONObject params) {
            this.id = id;
            this.params = params;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public static void e(String eventId, JSONObject params) {
        events.add(new Event(eventId, params));
        if (com.f.a.a.b.a_2.logEnabled) android.util.Log.d("AppLog", eventId + " " + params);
    }
}
