/*
 * Events collect in one static list shared by all callers and handed out uncopied; a repeated
 * parameter name keeps its last value.
 */
package com.norletor.kappiq.analytics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics library (called members only). It sends nothing: it resolves each
 * event's names, logs the event and keeps it as "event {param=value, ...}" so that a run can read
 * it.
 */
public final class MixPanelWrapper {

    private static final String TAG = "MixPanelWrapper";
    private static final List<String> sTrackedEvents = new ArrayList<>();

    private MixPanelWrapper() {
    }

    public static void initializeCommonData(Context context) {
        Log.d(TAG, "initializeCommonData: " + context.getPackageName());
    }

    @SafeVarargs
    public static void track(Context context, int eventNameRes, Pair<Integer, ?>... params) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Pair<Integer, ?> param : params) {
            properties.put(context.getString(param.first), param.second);
        }
        String event = context.getString(eventNameRes) + " " + properties;
        Log.d(TAG, "track: " + event);
        sTrackedEvents.add(event);
    }

    public static List<String> getTrackedEvents() {
        return sTrackedEvents;
    }
}
