/*
 * Wraps one preferences file: callers queue writes through several put aliases and store them
 * together with commit or save. Reads always go to the stored file, so queued values stay
 * invisible until they are committed.
 */
package w6;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file (MODE_PRIVATE). Writes are collected and stored by commit/save;
 * absent keys read as "" and 0.
 */
public class PrefStore {
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor edit() {
        // The editor is created lazily and reused, so all puts until the next commit go into one
        // batch.
        if (editor == null) editor = prefs.edit();
        return editor;
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public String get(String key) {
        return getString(key);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putString(String key, String value) {
        edit().putString(key, value);
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void putInt(String key, int value) {
        edit().putInt(key, value);
    }

    public void put(String key, int value) {
        putInt(key, value);
    }

    public boolean commit() {
        // With nothing queued, this reports true and writes nothing; commit stores synchronously,
        // and the editor is dropped even when that fails, so failed values are not retried.
        boolean ok = editor == null || editor.commit();
        editor = null;
        return ok;
    }

    public boolean save() {
        return commit();
    }
}
