// Stand-in for com.google.firebase.database.DatabaseReference: a location in the in-memory tree
// that can be written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    DatabaseReference(List<String> path) {
        super(path);
    }

    /**
     * The path may hold several "/"-separated segments; empty segments are dropped, so "" is this
     * location.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Repo.parse(pathString));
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
     * A child with a new key: 8 characters of the time in ms, then 12 random ones, which are
     * counted up instead when the time has not changed, so keys sort in creation order. Nothing
     * is written.
     */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (lastRandomChars) {
            long now = System.currentTimeMillis();
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            if (!sameTime) {
                for (int i = 0; i < 12; i++) lastRandomChars[i] = RANDOM.nextInt(64);
            } else {
                int i = 11;
                for (; i >= 0 && lastRandomChars[i] == 63; i--) lastRandomChars[i] = 0;
                if (i >= 0) lastRandomChars[i]++;
            }
            for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return child(new String(key));
    }

    /**
     * Null deletes the location. The tree changes at once; listeners and the task hear of it
     * through the main Looper.
     */
    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, CustomClassMapper.serialize(value)));
    }

    /**
     * Each key is a path relative to this location; all of them change together.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return write(relative(update));
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Repo.write(relative(update), () -> listener.onComplete(null, this));
    }

    private Map<List<String>, Object> relative(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).path, CustomClassMapper.serialize(entry.getValue()));
        }
        return writes;
    }

    private static Task<Void> write(Map<List<String>, Object> writes) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Repo.write(writes, () -> source.setResult(null));
        return source.getTask();
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
