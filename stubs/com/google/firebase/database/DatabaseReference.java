// Stand-in for com.google.firebase.database.DatabaseReference: a location in the in-memory tree
// that can be written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference extends Query {

    private static final AtomicLong pushed = new AtomicLong();

    DatabaseReference(List<String> path) {
        super(path);
    }

    /**
     * The path may hold several "/"-separated segments; empty segments are dropped, so "" is this
     * location.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(MemoryTree.parse(pathString));
        return new DatabaseReference(childPath);
    }

    /**
     * Null at the root.
     */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Null at the root.
     */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.subList(0, path.size() - 1));
    }

    /**
     * A child with a new key: the count of keys made so far, zero-padded so that keys sort in
     * creation order. Nothing is written.
     */
    public DatabaseReference push() {
        return child(String.format(Locale.ROOT, "%012d", pushed.incrementAndGet()));
    }

    /**
     * Null deletes the location. The tree changes at once; listeners and the task hear of it
     * through the main Looper.
     */
    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, PojoMapper.serialize(value)));
    }

    /**
     * Each key is a path relative to this location; all of them change together.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return write(relative(update));
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        MemoryTree.write(relative(update), () -> listener.onComplete(null, this));
    }

    private Map<List<String>, Object> relative(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).path, PojoMapper.serialize(entry.getValue()));
        }
        return writes;
    }

    private static Task<Void> write(Map<List<String>, Object> writes) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        MemoryTree.write(writes, () -> source.setResult(null));
        return source.getTask();
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
