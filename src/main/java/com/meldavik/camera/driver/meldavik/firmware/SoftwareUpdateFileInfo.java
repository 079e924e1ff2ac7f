/*
 * A single enum instance holds one map for the whole process; the ConcurrentHashMap lets threads
 * cache, read and remove entries at once, and a null uuid throws because the map takes no null
 * keys.
 */
package com.meldavik.camera.driver.meldavik.firmware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The firmware files offered to cameras, by the uuid that names them in the download URLs: the
 * firmware image and the manifest extracted from it.
 */
public enum SoftwareUpdateFileInfo {
    INSTANCE;

    private final Map<String, String[]> files = new ConcurrentHashMap<>();

    public void cache(String uuid, String updateFilePath, String manifestFilePath) {
        // Replaces any entry for the same uuid; index 0 holds the image path and index 1 the
        // manifest path.
        files.put(uuid, new String[] {updateFilePath, manifestFilePath});
    }

    /**
     * @return the firmware image's path, null for an unknown uuid
     */
    public String getUpdateFilePath(String uuid) {
        String[] paths = files.get(uuid);
        return paths == null ? null : paths[0];
    }

    /**
     * @return the manifest's path, null for an unknown uuid
     */
    public String getManifestFilePath(String uuid) {
        String[] paths = files.get(uuid);
        return paths == null ? null : paths[1];
    }

    public void remove(String uuid) {
        files.remove(uuid);
    }
}
