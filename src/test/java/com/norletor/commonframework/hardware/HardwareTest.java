/*
 * Tests Hardware's static reader of panel JSON: setUp parses PANEL and adopts it as the root that
 * the static value calls read, and tearDown clears it again. Values are reached by dotted paths
 * through nested objects and converted to int, double, boolean, string, status, array or object,
 * with a fixed default when the path is missing or the type does not fit. Legacy suppliers are
 * tried in order only when a path is missing. parseFile and parseJson give null for a missing
 * file, malformed text or a top-level array.
 */
package com.norletor.commonframework.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Panel JSON by file or string, dotted paths, typed values, legacy fallbacks, statuses. */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

    /**
     * The led values are of mixed types so that each converter meets a match and a mismatch: an
     * int, a fraction, the number 1, a plain string and a numeric string, and inputs mixes two
     * objects with a bare string.
     */
    private static final String PANEL = "{\"$id\":\"panel\",\"features\":{\"iqPro\":\"required\","
            + "\"led\":{\"min\":3,\"max\":2.5,\"on\":1,\"name\":\"led\",\"level\":\"7\"}},"
            + "\"inputs\":[{\"id\":1},{\"id\":2},\"x\"]}";

    @Before
    public void setUp() {
        Hardware.adoptRoot(Hardware.parseJson(PANEL));
    }

    @After
    public void tearDown() {
        Hardware.adoptRoot(null);
    }

    /**
     * Builds a Legacy with a fixed answer to matches and a fixed value, so the tests can set the
     * order in which fallbacks apply.
     */
    private static Legacy legacy(boolean matches, Object value) {
        return new Legacy() {
            @Override public boolean matches() {
                return matches;
            }

            @Override public Object value() {
                return value;
            }
        };
    }

    @Test
    public void parseFileWithAndWithoutIdAndFailures() throws Exception {
        // The same temp file is rewritten for each case; a panel without $id parses as well as one
        // with it, while broken JSON and a missing file both give null.
        File file = File.createTempFile("panel", ".json");
        Files.write(file.toPath(), PANEL.getBytes());
        assertEquals(3, Hardware.parseFile(file.getPath()).select("features.led.min").asInt());
        Files.write(file.toPath(), "{\"a\":{\"b\":true}}".getBytes());
        assertTrue(Hardware.parseFile(file.getPath()).select("a.b").asBool());
        Files.write(file.toPath(), "{broken".getBytes());
        assertNull(Hardware.parseFile(file.getPath()));
        assertNull(Hardware.parseFile(file.getPath() + ".missing"));
        assertNull(Hardware.parseJson("[]"));
    }

    @Test
    public void typedValuesConvertAsTheDefaultsSay() {
        assertEquals(3, Hardware.intValue("features.led.min"));
        // The string "7" reads as 7, but 2.5 gives DEFAULT_INT rather than a truncated 2; a string
        // read as a double gives NaN, and the number 1 reads as true.
        assertEquals(7, Hardware.intValue("features.led.level"));
        assertEquals(Hardware.DEFAULT_INT, Hardware.intValue("features.led.max"));
        assertEquals(Hardware.DEFAULT_INT, Hardware.intValue("features.none"));
        assertEquals(2.5, Hardware.doubleValue("features.led.max"), 0);
        assertTrue(Double.isNaN(Hardware.doubleValue("features.led.name")));
        assertTrue(Hardware.boolValue("features.led.on"));
        assertFalse(Hardware.boolValue("features.led.name"));
        assertFalse(Hardware.boolValue("no.such.path"));
        assertFalse(Hardware.value("no.such.path").isNumeric());
        assertEquals("led", Hardware.stringValue("features.led.name"));
        // stringValue gives null for a number, where nonNullStringValue gives an empty string.
        assertNull(Hardware.stringValue("features.led.min"));
        assertEquals("", Hardware.nonNullStringValue("features.led.min"));
    }

    @Test
    public void legacyValuesFillInForMissingPaths() {
        // A present path wins over a matching legacy; for a missing path the first legacy whose
        // matches is true supplies the value, here the string "5" read as 5, and with none
        // matching the default comes back.
        assertEquals(3, Hardware.intValue("features.led.min", legacy(true, 9)));
        assertEquals(5, Hardware.intValue("missing", legacy(false, 9), legacy(true, "5"), legacy(true, 6)));
        assertEquals(Hardware.DEFAULT_INT, Hardware.intValue("missing", legacy(false, 9)));
        assertTrue(Hardware.boolValue("missing", legacy(true, true)));
        assertEquals(1.5, Hardware.doubleValue("missing", legacy(true, "1.5")), 0);
        assertEquals("old", Hardware.stringValue("missing", legacy(false, 1), legacy(true, "old")));
        assertEquals("", Hardware.nonNullStringValue("missing", legacy(false, "x")));
        // For statuses, a matching legacy of 1 gives OPTIONAL and no match gives UNAVAILABLE.
        assertEquals(Hardware.Status.OPTIONAL, Hardware.statusValue("missing", legacy(true, 1)));
        assertEquals(Hardware.Status.UNAVAILABLE, Hardware.statusValue("missing", legacy(false, 3)));
    }

    @Test
    public void statusesParse() {
        assertTrue(Hardware.statusValue("features.iqPro").isAvailable());
        assertFalse(Hardware.statusValue("features.none").isAvailable());
        // parseStatus takes booleans, numbers and strings: true is RECOMMENDED, false is OPTIONAL,
        // 7 is REQUIRED and an unknown string is UNAVAILABLE.
        assertEquals(Hardware.Status.RECOMMENDED, Hardware.Status.parseStatus(true));
        assertEquals(Hardware.Status.OPTIONAL, Hardware.Status.parseStatus(false));
        assertEquals(Hardware.Status.REQUIRED, Hardware.Status.parseStatus(7));
        assertEquals(Hardware.Status.UNAVAILABLE, Hardware.Status.parseStatus("other"));
        assertTrue(Hardware.Status.RECOMMENDED.isUserChangeable());
        assertFalse(Hardware.Status.REQUIRED.isUserChangeable());
    }

    @Test
    public void arraysAndObjects() {
        Hardware.JsonArray inputs = Hardware.arrayValue("inputs");
        assertEquals(3, inputs.length());
        List<Integer> ids = new ArrayList<>();
        // objects() yields one entry per element, and for the bare string "x" the entry's isNull
        // is true, so the ids read 1, 2 and -1.
        for (Hardware.JsonObject input : inputs.objects()) {
            ids.add(input.isNull() ? -1 : input.select("id").asInt());
        }
        assertEquals("[1, 2, -1]", ids.toString());
        // get past the end gives null, arrayValue on an object gives an empty array, and asVector
        // wraps a single value as a one-element array.
        assertNull(inputs.get(3));
        assertTrue(Hardware.arrayValue("features").isEmpty());
        assertEquals(1, Hardware.value("features.iqPro").asVector().length());
        // A TreeSet sorts the property names, so the check does not depend on the order
        // properties() returns them in.
        assertEquals("[iqPro, led]", new java.util.TreeSet<>(Hardware.objectValue("features").properties()).toString());
    }
}
