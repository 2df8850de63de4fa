/*
 * Stand-in for the Reservoir cache library, which no registry serves: each key's object is kept as
 * Gson JSON in a file of the app's cache folder.
 */
package com.anupcowkur.reservoir;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Reservoir {

    private static final Gson GSON = new Gson();
    private static File folder;

    private Reservoir() {
    }

    public static synchronized void init(Context context, long maxSizeInBytes) throws IOException {
        folder = new File(context.getCacheDir(), "reservoir");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
    }

    public static synchronized void put(String key, Object object) throws IOException {
        Files.write(file(key).toPath(), GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null for a key that holds nothing.
     */
    public static synchronized <T> T get(String key, Class<T> classOfT) throws IOException {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), classOfT);
    }

    public static synchronized void delete(String key) throws IOException {
        Files.deleteIfExists(file(key).toPath());
    }

    private static File file(String key) throws IOException {
        if (folder == null) {
            throw new IOException("Reservoir is not initialised");
        }
        return new File(folder, key + ".json");
    }
}
