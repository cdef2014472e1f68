package app.camera.fragment;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

/**
 * Every read and write goes through the static prefs. While prefs is null, writes do nothing and
 * reads fall back to the default.
 */
public final class PrefsStore {
    public final static PrefsStore INSTANCE = new PrefsStore();

    public static SharedPreferences prefs;

    /**
     * Returns null when prefs is null, and Unit otherwise. A null value removes the key. An
     * unsupported type is logged and nothing is stored, but apply() still runs.
     */
    public final <T> Unit put(String str, T t) {
        SharedPreferences sharedPreferences = prefs;
        Unit result = null;
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                if (t == null) {
                    edit.remove(str);
                } else if (t instanceof Boolean) {
                    edit.putBoolean(str, (Boolean) t);
                } else if (t instanceof String) {
                    edit.putString(str, (String) t);
                } else if (t instanceof Long) {
                    edit.putLong(str, ((Number) t).longValue());
                } else if (t instanceof Integer) {
                    // Integer and Long are stored as different types, so the value read back later
                    // must use a default of the same type, or SharedPreferences throws
                    // ClassCastException.
                    edit.putInt(str, ((Number) t).intValue());
                } else if (t instanceof Float) {
                    edit.putFloat(str, ((Number) t).floatValue());
                } else {
                    AppLogger.INSTANCE.error("Unable to set " + str + " to " + t, null);
                }
                edit.apply();
                result = Unit.INSTANCE;
            }
        }
        return result;
    }

    /**
     * The type read is taken from the default's runtime type. If z is true, a missing key or null
     * prefs gives null. A null or unsupported default is returned unchanged.
     */
    public final <T> T get(String str, T t, boolean z) {
        if (z) {
            SharedPreferences sharedPreferences = prefs;
            if (!(sharedPreferences != null && sharedPreferences.contains(str))) {
                return null;
            }
        }
        if (t instanceof String) {
            SharedPreferences sharedPreferences2 = prefs;
            if (sharedPreferences2 != null) {
                String string = sharedPreferences2.getString(str, (String) t);
                // If getString returns null, the default is returned in its place.
                if (string != null) {
                    return (T) string;
                }
            }
            return t;
        } else if (t instanceof Long) {
            SharedPreferences sharedPreferences3 = prefs;
            return (T) Long.valueOf(sharedPreferences3 != null ? sharedPreferences3.getLong(str, ((Number) t).longValue()) : ((Number) t).longValue());
        } else if (t instanceof Integer) {
            SharedPreferences sharedPreferences4 = prefs;
            return (T) Integer.valueOf(sharedPreferences4 != null ? sharedPreferences4.getInt(str, ((Number) t).intValue()) : ((Number) t).intValue());
        } else if (t instanceof Float) {
            SharedPreferences sharedPreferences5 = prefs;
            return (T) Float.valueOf(sharedPreferences5 != null ? sharedPreferences5.getFloat(str, ((Number) t).floatValue()) : ((Number) t).floatValue());
        } else if (!(t instanceof Boolean)) {
            return t;
        } else {
            SharedPreferences sharedPreferences6 = prefs;
            return (T) Boolean.valueOf(sharedPreferences6 != null ? sharedPreferences6.getBoolean(str, ((Boolean) t).booleanValue()) : ((Boolean) t).booleanValue());
        }
    }

    public static final class PrefDelegate<T> {
        public final T defaultValue;
        public final boolean checkExisting;
        public final Function1<String, String> keyMapper;

        // Bits of i mark the arguments that were left at their defaults
        public PrefDelegate(Object defaultValue, boolean z, Function1 keyMapper, int i) {
            // Example: i = 6 sets both bits, so z becomes false and keyMapper becomes null
            // whatever was passed. Bit 1 is never checked.
            z = (i & 2) != 0 ? false : z;
            keyMapper = (i & 4) != 0 ? null : keyMapper;

            this.defaultValue = (T) defaultValue;
            this.checkExisting = z;
            this.keyMapper = keyMapper;
        }

        public final String resolveKey(KProperty<?> property) {
            String mapped;
            String mappedKey = null;
            Function1<String, String> mapper = this.keyMapper;
            // The mapper's result is used only when it is non-null. Otherwise property.getName() is used
            // as the key unchanged.
            if (mapper != null && (mapped = mapper.invoke(property.getName())) != null) {
                mappedKey = mapped;
            }
            return mappedKey != null ? mappedKey : property.getName();
        }

        public final Object getValue(KProperty property) {
            return PrefsStore.INSTANCE.get(resolveKey(property), defaultValue, checkExisting);
        }

        public final Unit setValue(KProperty property, Object value) {
            return PrefsStore.INSTANCE.put(resolveKey(property), value);
        }
    }
}
