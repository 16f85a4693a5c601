// Stand-in for Firebase Realtime Database (not served; the real one is a cloud server): an in-memory tree.
package com.google.firebase.database;

import java.util.HashMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private final DatabaseReference root = new DatabaseReference(new HashMap<String, Object>(), "");

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return root;
    }
}
