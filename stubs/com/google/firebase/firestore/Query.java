// Stand-in for Firebase Cloud Firestore (Query), not the real library: filters the in-memory documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore db;
    final String path;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore db, String path, Map<String, Object> filters) {
        this.db = db;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> f = new LinkedHashMap<>(filters);
        f.put(field, value);
        return new Query(db, path, f);
    }

    /**
     * Returns a task that is already complete over the in-memory documents, unlike Firestore,
     * whose get() completes later from server or cache.
     */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> doc : db.docs(path).entrySet()) {
                boolean match = true;
                for (Map.Entry<String, Object> f : filters.entrySet())
                    match &= Objects.equals(doc.getValue().get(f.getKey()), f.getValue());
                if (match) found.add(new QueryDocumentSnapshot(doc.getKey(), new HashMap<>(doc.getValue())));
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
