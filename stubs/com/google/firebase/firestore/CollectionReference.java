// Stand-in for Firebase Cloud Firestore (CollectionReference), not the real library: a collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path, new LinkedHashMap<>()); }

    public DocumentReference document(String id) { return new DocumentReference(db, path, id); }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference doc = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        doc.set(data);
        return Tasks.forResult(doc);
    }
}
