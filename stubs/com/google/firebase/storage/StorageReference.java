// Stand-in for firebase-storage's StorageReference: an object path in a bucket, stored as a file
// and downloaded through a file:// URL.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path + "/" + pathString);
    }

    /**
     * Writes the file and ignores metadata before returning, unlike Firebase, which uploads in the
     * background and keeps the content type.
     */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        try {
            File file = FirebaseStorage.fileFor(bucket, path);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        try {
            File file = FirebaseStorage.fileFor(bucket, path);
            if (!file.isFile()) {
                // Fails with FileNotFoundException, where Firebase gives a StorageException.
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            return Tasks.forResult(Uri.fromFile(file));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        try {
            File file = FirebaseStorage.fileFor(bucket, path);
            if (!file.isFile() || !file.delete()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
