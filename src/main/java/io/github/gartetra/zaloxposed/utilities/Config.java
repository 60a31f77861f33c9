/*
 * The module's settings: one JSON object kept in the host app's shared preferences. Values are
 * booleans, numbers or strings; get falls back to the given default for a missing key. The whole
 * object can be exported to a file and replaced by an imported one.
 */
package io.github.gartetra.zaloxposed.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Config {
    public static final String ENABLE_CHAT_HEAD = "enableChatHead";
    public static final String ENABLE_MICROG = "enableMicroG";
    public static final String SELECTED_MICROG_VARIANT_ID = "selectedMicroGVariantID";

    private static final String PREFS_NAME = "zaloxposed_config";
    private static final String PREFS_KEY = "config";

    /**
     * This is the in-memory copy of the stored object. It stays null until a load reaches the app
     * context, so reads made before the Application exists try again later.
     */
    private static JSONObject config;

    private Config() {}

    private static SharedPreferences prefs() {
        Context ctx = CoreUtilityHelper.GetAppContext();
        // Returns null while there is no app context, and load and save then skip the store.
        return ctx == null ? null : ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static JSONObject load() {
        if (config != null) return config;
        SharedPreferences prefs = prefs();
        JSONObject loaded = new JSONObject();
        if (prefs != null) {
            try {
                // A missing entry reads as "{}". If the stored text does not parse, the error is
                // logged and an empty object is kept, so the next set writes over the bad text.
                loaded = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
            } catch (JSONException e) {
                Logger.e(e);
            }
            // The object is cached only when the preferences were reachable; without them each
            // call returns a new empty object.
            config = loaded;
        }
        return loaded;
    }

    private static void save() {
        SharedPreferences prefs = prefs();
        // apply queues the write and returns before it reaches storage.
        if (prefs != null) prefs.edit().putString(PREFS_KEY, config.toString()).apply();
    }

    public static synchronized Object get(String key, Object defaultValue) {
        Object value = load().opt(key);
        // A missing key and an explicit JSON null both give the default.
        return value == null || value == JSONObject.NULL ? defaultValue : value;
    }

    public static synchronized void set(String key, Object value) {
        try {
            // Assigning here caches the object even without an app context, and save then writes
            // nothing, so the value lives only in memory.
            config = load();
            config.put(key, value);
            save();
        } catch (JSONException e) {
            Logger.e(e);
        }
    }

    public static boolean getEnableChatHead() {
        // Only a stored Boolean true counts; a stored string "true" or the number 1 reads as
        // false.
        return Boolean.TRUE.equals(get(ENABLE_CHAT_HEAD, false));
    }

    public static boolean getEnableMicroG() {
        return Boolean.TRUE.equals(get(ENABLE_MICROG, false));
    }

    public static String getSelectedMicroGVariantID() {
        Object id = get(SELECTED_MICROG_VARIANT_ID, null);
        // A stored number comes back as its text, e.g. 5 as "5".
        return id == null ? null : id.toString();
    }

    public static synchronized String getConfigJsonString() {
        return load().toString();
    }

    /**
     * This method is not synchronized, but getConfigJsonString takes the snapshot under the lock.
     * Write errors are logged and reported as false.
     */
    public static boolean exportToFile(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(getConfigJsonString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.e(e);
            return false;
        }
    }

    /** Replaces the settings with the JSON object read from the stream; false when it is not one. */
    public static synchronized boolean importFromStream(InputStream in) throws IOException {
        // Reads the whole stream into memory in 8192-byte chunks and leaves closing it to the
        // caller. Read errors propagate as an IOException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        try {
            // A failed parse returns before assigning, so both the current settings and the stored
            // copy stay as they were.
            config = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } catch (JSONException e) {
            Logger.e(e);
            return false;
        }
        save();
        return true;
    }
}
