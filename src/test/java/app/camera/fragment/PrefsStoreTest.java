/*
 * Checks PrefsStore. It covers typed get and put against the static prefs, including behaviour
 * while prefs is null, and PrefDelegate properties that store under the property name or under a
 * mapped key.
 */
package app.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norteza.ndi.hxcam.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private static final PrefsStore STORE = PrefsStore.INSTANCE;

    @Test
    public void valuesRoundTripByTheDefaultsType() {
        // With prefs null, put stores nothing and returns null, and get falls back to the default,
        // or to null when its last argument is true.
        PrefsStore.prefs = null;
        assertNull(STORE.put("s", "x"));
        assertEquals("d", STORE.get("s", "d", false));
        assertNull(STORE.get("s", "d", true));

        PrefsStore.prefs = DeviceHost.app().getSharedPreferences("test", Context.MODE_PRIVATE);
        // Once prefs is set, put returns Unit and get reads values back by the type of the default
        // passed.
        assertEquals(Unit.INSTANCE, STORE.put("s", "x"));
        STORE.put("l", 5L);
        STORE.put("i", 7);
        STORE.put("f", 1.5F);
        STORE.put("b", true);
        assertEquals("x", STORE.get("s", "d", false));
        assertEquals(Long.valueOf(5), STORE.get("l", 0L, false));
        assertEquals(Integer.valueOf(7), STORE.get("i", 0, false));
        assertEquals(Float.valueOf(1.5F), STORE.get("f", 0F, false));
        assertTrue(STORE.get("b", false, true));
        // The last argument of get turns a missing key's default into null.
        assertEquals(Integer.valueOf(3), STORE.get("missing", 3, false));
        assertNull(STORE.get("missing", 3, true));

        // Putting null clears the key, so get returns the default again.
        STORE.put("i", null);
        assertEquals(Integer.valueOf(0), STORE.get("i", 0, false));
        // SharedPreferences has no double type: put still returns Unit but writes no key.
        assertEquals(Unit.INSTANCE, STORE.put("d", 2.0));
        assertFalse(PrefsStore.prefs.contains("d"));
    }

    @Test
    public void delegatesStoreUnderThePropertyNameOrTheMappedKey() {
        PrefsStore.prefs = DeviceHost.app().getSharedPreferences("test", Context.MODE_PRIVATE);
        KProperty property = new MutablePropertyReference1Impl(PrefsStoreTest.class, "level", "getLevel()I", 0);
        // Mask 6 drops the mapper passed; mask 2 keeps it.
        PrefsStore.PrefDelegate<Integer> plain = new PrefsStore.PrefDelegate<>(1, true, key -> "other", 6);
        PrefsStore.PrefDelegate<Integer> mapped = new PrefsStore.PrefDelegate<>(1, true, key -> key + "_2", 2);
        // Nothing is stored yet, so the default 1 comes back.
        assertEquals(1, plain.getValue(property));
        plain.setValue(property, 4);
        mapped.setValue(property, 9);
        // plain ignores its mapper and writes under level; mapped writes and reads level_2.
        assertEquals(4, PrefsStore.prefs.getInt("level", 0));
        assertEquals(9, PrefsStore.prefs.getInt("level_2", 0));
        assertEquals(9, mapped.getValue(property));
    }
}
