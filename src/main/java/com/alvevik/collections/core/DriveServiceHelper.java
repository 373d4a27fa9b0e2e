/*
 * Wraps a Drive REST client so that creating a file and uploading a zipped JSON backup run off the
 * calling thread. Each public method returns a Task at once and queues its blocking work on one
 * shared single-thread executor, so calls run one after another in submission order. A typical
 * sequence is createFile to get an ID, then saveFile with that ID. Any exception thrown inside the
 * queued work fails the returned Task instead of reaching the caller.
 */
package com.alvevik.collections.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.alvevik.collections.core.utils.LoggingUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A utility for performing write operations on Drive files via the REST API.
 */
public class DriveServiceHelper {

    /**
     * One worker thread, so a save queued after a create on this helper never starts before the
     * create has finished.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveServiceHelper(Drive driveService) {
        drive = driveService;
    }

    /**
     * Creates an untitled text file and returns its file ID.
     */
    public Task<String> createFile() {
        Log.i("DriveServiceHelper", "Create file.");

        return Tasks.call(executor, () -> {
            Log.e("DriveServiceHelper", "Create file start.");
            File metadata = new File()
                    .setMimeType("application/text")
                    .setName("Untitled file");
            Log.e("DriveServiceHelper", "Create file exe.");

            Log.e("DriveServiceHelper", "Create file App Name " + drive.getApplicationName());
            Log.e("DriveServiceHelper", "Create file Base URL " + drive.getBaseUrl());
            Log.e("DriveServiceHelper", "Create file Root URL" + drive.getRootUrl());
            Log.e("DriveServiceHelper", "Create file JSON Factory " + drive.getJsonFactory());

            // Blocking network call that runs only on the executor thread; an IOException from it
            // fails the Task.
            File googleFile = drive.files().create(metadata).execute();
            Log.e("DriveServiceHelper", "Create file done.");
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            String ret = googleFile.getId();
            Log.e("DriveServiceHelper", "Create file return: " + ret);
            return ret;
        });
    }

    /**
     * Zips the given contents and uploads them to an existing file.
     */
    public Task<Void> saveFile(Context context, String fileId, String filename, String mimeType,
                            String fileContents) {

        Log.i("DriveServiceHelper", "Save File");

        return Tasks.call(executor, () -> {
            Log.i("DriveServiceHelper", "Getting metadata file");
            // The caller's mimeType is kept only as the file description; the stored MIME type is
            // always application/zip because the uploaded bytes are a zip archive.
            File fileMetadata = new File()
                    .setName(filename)
                    .setDescription(mimeType)
                    .setMimeType("application/zip");
            Log.i("DriveServiceHelper", "Got metadata file");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                LoggingUtils.logAnalyticsEventWithParam(context, "backup", "process", "zip-start");

                Log.i("DriveServiceHelper", "Getting zip stream");

                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baos));
                // The archive holds exactly one entry, collections.json, containing fileContents
                // encoded with the platform default charset.
                ZipEntry entry = new ZipEntry("collections.json");
                entry.setComment(context.getString(R.string.app_name) + " Backup in JSON format");
                zos.putNextEntry(entry);
                zos.write(fileContents.getBytes());
                zos.closeEntry();
                Log.i("DriveServiceHelper", "Exported JSON");

                // Closing the zip stream writes the central directory and flushes the buffered
                // stream into baos; reading baos before this would upload a truncated archive.
                zos.close();
                Log.i("DriveServiceHelper", "About to update, FileID is " + fileId);
                // Replaces the content and metadata of the existing file fileId; if this throws,
                // the zip-ok event below is never logged and the Task fails.
                drive.files().update(fileId, fileMetadata,
                        new ByteArrayContent("application/zip",
                                baos.toByteArray())).execute();

                LoggingUtils.logAnalyticsEventWithParam(context, "backup", "process", "zip-ok");
            } finally {
                try {
                    baos.close();
                } catch (Throwable throwable) {
                    // just making sure
                }
            }

            return null;
        });
    }
}
