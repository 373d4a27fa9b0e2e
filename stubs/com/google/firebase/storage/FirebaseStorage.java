// Stand-in for firebase-storage's FirebaseStorage: buckets are folders under the app's files dir.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Takes a "gs://bucket/path" URL. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme()) || uri.getAuthority() == null) {
            throw new IllegalArgumentException("Not a gs:// storage URL: " + url);
        }
        return new StorageReference(uri.getAuthority(), uri.getPath() == null ? "" : uri.getPath());
    }

    /**
     * Where an object is kept. The public API hands the library no Context, so the running
     * application is asked for through the platform's ActivityThread.
     */
    static File fileFor(String bucket, String path) throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        return new File(new File(app.getFilesDir(), "firebase-storage/" + bucket), path);
    }
}
