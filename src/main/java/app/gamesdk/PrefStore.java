/*
 * Wraps one private SharedPreferences file with defaults on read and a synchronous commit after
 * each write, all through a single Editor created in the constructor.
 */
package app.gamesdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference存储类
 */
public class PrefStore {

    private SharedPreferences prefs;//数据存取
    private SharedPreferences.Editor editor; //配置编辑器

    public PrefStore(Context context, String configName) {
        prefs = context.getSharedPreferences(configName,
                Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public String getString(String key) {
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    public void putLong(String key, Long value) {
        // value must not be null, because it is unboxed here.
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void remove(String name) {
        editor.remove(name);
        editor.commit();
    }

    public Long getLong(String key) {
        // A missing key reads as -1, so a stored -1 cannot be told apart from no value.
        return prefs.getLong(key, -1);
    }
}
