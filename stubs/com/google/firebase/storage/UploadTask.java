// Stand-in for firebase-storage's UploadTask: the task of one putBytes upload.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** The state of a finished upload. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
