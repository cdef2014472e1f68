/*
 * Reads and writes typed values in one SharedPreferences instance held in a static field; until
 * that field is assigned, writes do nothing and reads fall back to defaults. put picks the editor
 * method from the value's runtime type, and get picks the getter from the default's runtime type.
 * PrefDelegate backs a property with a key taken from the property name and sends reads to get and
 * writes to put through resolveKey.
 */
package app.camera.fragment;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

public final class PrefsStore {
    public final static PrefsStore INSTANCE = new PrefsStore();

    /**
     * Null until assigned, and read again on every call below rather than cached.
     */
    public static SharedPreferences prefs;

    /**
     * Returns Unit once the edit is applied, or null when prefs is unset or edit() gives null. A
     * null value removes the key. Any other type, for example a Double, is only logged as an
     * error, and apply still runs.
     */
    public final <T> Unit put(String key, T value) {
        SharedPreferences sharedPreferences = prefs;
        Unit result = null;
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                if (value == null) {
                    edit.remove(key);
                } else if (value instanceof Boolean) {
                    edit.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    edit.putString(key, (String) value);
                } else if (value instanceof Long) {
                    edit.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Integer) {
                    edit.putInt(key, ((Number) value).intValue());
                } else if (value instanceof Float) {
                    edit.putFloat(key, ((Number) value).floatValue());
                } else {
                    AppLogger.INSTANCE.error("Unable to set " + key + " to " + value, null);
                }
                // apply updates the in-memory values at once and writes to disk asynchronously, so
                // an immediate get already sees the change.
                edit.apply();
                result = Unit.INSTANCE;
            }
        }
        return result;
    }

    /**
     * The type read is taken from the default's runtime type. If nullIfMissing is true, a missing key or null
     * prefs gives null. A null or unsupported default is returned unchanged.
     */
    public final <T> T get(String key, T defaultValue, boolean nullIfMissing) {
        if (nullIfMissing) {
            SharedPreferences sharedPreferences = prefs;
            if (!(sharedPreferences != null && sharedPreferences.contains(key))) {
                return null;
            }
        }
        // SharedPreferences getters throw ClassCastException when the key holds another type, so
        // read a key with a default of the type it was written with.
        if (defaultValue instanceof String) {
            SharedPreferences sharedPreferences = prefs;
            if (sharedPreferences != null) {
                String string = sharedPreferences.getString(key, (String) defaultValue);
                if (string != null) {
                    return (T) string;
                }
            }
            return defaultValue;
        } else if (defaultValue instanceof Long) {
            SharedPreferences sharedPreferences = prefs;
            return (T) Long.valueOf(sharedPreferences != null ? sharedPreferences.getLong(key, ((Number) defaultValue).longValue()) : ((Number) defaultValue).longValue());
        } else if (defaultValue instanceof Integer) {
            SharedPreferences sharedPreferences = prefs;
            return (T) Integer.valueOf(sharedPreferences != null ? sharedPreferences.getInt(key, ((Number) defaultValue).intValue()) : ((Number) defaultValue).intValue());
        } else if (defaultValue instanceof Float) {
            SharedPreferences sharedPreferences = prefs;
            return (T) Float.valueOf(sharedPreferences != null ? sharedPreferences.getFloat(key, ((Number) defaultValue).floatValue()) : ((Number) defaultValue).floatValue());
        } else if (!(defaultValue instanceof Boolean)) {
            return defaultValue;
        } else {
            SharedPreferences sharedPreferences = prefs;
            return (T) Boolean.valueOf(sharedPreferences != null ? sharedPreferences.getBoolean(key, ((Boolean) defaultValue).booleanValue()) : ((Boolean) defaultValue).booleanValue());
        }
    }

    /**
     * Holds no cached value: each read and write resolves the key again and goes through the
     * shared PrefsStore instance.
     */
    public static final class PrefDelegate<T> {
        public final T defaultValue;
        public final boolean checkExisting;
        public final Function1<String, String> keyMapper;

        // Bits of defaultsMask mark the arguments that were left at their defaults
        public PrefDelegate(Object defaultValue, boolean checkExisting, Function1 keyMapper, int defaultsMask) {
            // Example: defaultsMask = 6 sets both bits, so checkExisting becomes false and keyMapper becomes null
            // whatever was passed. Bit 1 is never checked.
            checkExisting = (defaultsMask & 2) != 0 ? false : checkExisting;
            keyMapper = (defaultsMask & 4) != 0 ? null : keyMapper;

            // Unchecked cast; the default's runtime type later decides which getter get uses.
            this.defaultValue = (T) defaultValue;
            this.checkExisting = checkExisting;
            this.keyMapper = keyMapper;
        }

        /**
         * Example: for a property named volume, no mapper gives the key volume, a mapper returning
         * cam_volume gives cam_volume, and a mapper returning null gives volume again.
         */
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
            // checkExisting is passed as nullIfMissing, so when it is set, a key that was never
            // stored reads as null instead of the default.
            return PrefsStore.INSTANCE.get(resolveKey(property), defaultValue, checkExisting);
        }

        public final Unit setValue(KProperty property, Object value) {
            // Assigning null removes the key, so the next read gives the default, or null when
            // checkExisting is set.
            return PrefsStore.INSTANCE.put(resolveKey(property), value);
        }
    }
}
