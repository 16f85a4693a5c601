// Stand-in for Firebase Realtime Database (not served; the real one is a cloud server): an in-memory tree.
package com.google.firebase.database;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final Map<String, Object> root;
    private final String path;

    DatabaseReference(Map<String, Object> root, String path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(root, path.isEmpty() ? key : path + "/" + key);
    }

    /** Merges the keys into the node at this path; its other keys stay. Logs the node after. */
    @SuppressWarnings("unchecked")
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> node = root;
        for (String key : path.split("/")) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        node.putAll(update);
        Log.i("FirebaseDatabase", path + " = " + node);
    }
}
