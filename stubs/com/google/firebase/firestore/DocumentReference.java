// Stand-in for Firebase Cloud Firestore (DocumentReference), not the real library: writes into the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path, id;

    DocumentReference(FirebaseFirestore db, String path, String id) {
        this.db = db;
        this.path = path;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (db) { db.docs(path).put(id, new HashMap<>(data)); }
        return Tasks.forResult(null);
    }
}
