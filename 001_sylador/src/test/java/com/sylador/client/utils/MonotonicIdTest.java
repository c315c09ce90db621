/*
 * Checks two MonotonicId implementations. The timestamp one must start at the current Unix second
 * and rise strictly on every call. The preferences one must count 1, 2, 3 in a store reached
 * through a context object, continue from the stored value in a fresh instance, and return -1 when
 * it has no context. The nested context, preferences and editor classes keep their values in plain
 * maps, so the test can read the stored counter back directly.
 */
package com.sylador.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MonotonicIdTest {

    @Test
    void timestampIdsIncreaseWithinOneSecond() {
        MonotonicId id = new TimestampMonotonicIdImpl();
        long now = System.currentTimeMillis() / 1000;
        int previous = id.get();
        // The upper bound allows one second to pass between reading the clock and the first get.
        assertTrue(previous >= now && previous <= now + 1, "id is the unix time in seconds: " + previous);
        for (int i = 0; i < 50; i++) {
            int next = id.get();
            // Fifty calls made inside the same second must still rise strictly, so the ids cannot
            // simply repeat the clock value.
            assertTrue(next > previous, next + " after " + previous);
            previous = next;
        }
    }

    @Test
    void sharedPreferencesIdPersistsThroughTheContext() {
        AndroidContext context = new AndroidContext();
        MonotonicId id = new SharedPreferencesMonotonicId(context);
        assertEquals(1, id.get());
        assertEquals(2, id.get());
        assertEquals(3, id.get());
        // A fresh instance over the same context continues from the stored 3, which shows the
        // counter lives in the preferences and not in the object.
        assertEquals(4, new SharedPreferencesMonotonicId(context).get());
        assertEquals(4, context.preferences.get("connectSequence").values.get("com.sylador.monotonic_id"));
        assertEquals(-1, new SharedPreferencesMonotonicId(null).get());
    }

    /** Android-like context: the methods SharedPreferencesMonotonicId looks up by reflection. */
    public static final class AndroidContext {
        final Map<String, SharedPreferences> preferences = new HashMap<>();

        public SharedPreferences getSharedPreferences(String name, int mode) {
            // One preferences object is created per name on first use, so every instance built
            // over this context shares it.
            return preferences.computeIfAbsent(name, n -> new SharedPreferences());
        }
    }

    public static final class SharedPreferences {
        final Map<String, Integer> values = new HashMap<>();

        public int getInt(String key, int defValue) {
            return values.getOrDefault(key, defValue);
        }

        public Editor edit() {
            return new Editor(this);
        }
    }

    public static final class Editor {
        private final SharedPreferences preferences;
        private final Map<String, Integer> pending = new HashMap<>();

        Editor(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public Editor putInt(String key, int value) {
            pending.put(key, value);
            return this;
        }

        /**
         * Pending values reach the preferences only here. An edit that is never applied leaves the
         * stored values unchanged.
         */
        public void apply() {
            preferences.values.putAll(pending);
        }
    }
}
