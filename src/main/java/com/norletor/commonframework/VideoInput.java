/*
 * Interns inputs by id in a static map, so one object exists per id. valueOf is synchronized
 * because that plain HashMap is shared by every caller thread.
 */
package com.norletor.commonframework;

import java.util.HashMap;
import java.util.Map;

/**
 * A video input of the board, by the id the IO-control service gives it. There is one instance per
 * input, so inputs compare with ==.
 */
public final class VideoInput {

    private static final Map<Integer, VideoInput> sInputs = new HashMap<>();

    public final int id;

    private VideoInput(int id) {
        this.id = id;
    }

    public static synchronized VideoInput valueOf(int id) {
        return sInputs.computeIfAbsent(id, VideoInput::new);
    }

    @Override
    public String toString() {
        return "VideoInput{" + id + "}";
    }
}
