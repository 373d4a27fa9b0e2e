/*
 * Creates small thumbnails of node images in the background and stores them in Firebase Storage.
 * getThumbnailUrl returns a node's thumbnail URL when it has one; otherwise, for a node in a
 * collection the current user owns, it queues a ThumbnailTask and returns the full image URL
 * meanwhile. A single daemon thread takes tasks in order, loads each image through Glide as a 175
 * by 210 bitmap, uploads it as WebP under thumbs/<collection uid>/<node uid>, then writes the
 * download URL back to the node and saves it through CollectionManager. The queue and the pending
 * uid set are static state shared by callers and that thread.
 */
package com.alvevik.collections.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.maintenance.SearchIndexer;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ThumbnailGenerator {

    /**
     * Holds at most ten tasks; the generator thread blocks on it while it is empty.
     */
    private static ArrayBlockingQueue<ThumbnailTask> thumbnailQueue = new ArrayBlockingQueue<>(10);
    /**
     * Uids of nodes already queued; uids are only ever added in this class, so each node is queued
     * at most once while the class is loaded.
     */
    private static Set<String> pendingUids = new HashSet<>();

    // Static block that starts a thread that generates thumbs for queued items
    static {
        // Started when the class is initialised; the loop handles one task at a time, so Glide
        // loads run one after another, and an interrupt while waiting in take ends the thread.
        Thread task = new Thread("Thumbnail generator") {
            public void run() {
                try {
                    while (true) {
                        ThumbnailTask taskElement = thumbnailQueue.take();
                        generateThumbnail(taskElement);
                    }
                } catch (InterruptedException iex) {
                    Log.d(DateUtils.logTag, "Thumbnail queue was interrupted");
                }
            }
        };
        task.setDaemon(true); // Daemon so the thread does not keep the VM alive
        task.start();
    }

    private static void generateThumbnail(ThumbnailTask element) {
        Node item = element.item;
        Context context = element.context;
        Bitmap uploadedBitmap;
        Log.v(DateUtils.logTag, "Loading image for " + item.getName());

        Future<Bitmap> futureTarget =
                GlideProvider.withContext(context).asBitmap()
                        .load(item.getImageUrl()).submit(175, 210);
        try {
            // get blocks the generator thread until Glide has decoded the bitmap or failed; on
            // failure the stack trace is printed and no upload happens.
            uploadedBitmap = futureTarget.get();
            Log.v(DateUtils.logTag, "Loaded image for " + item.getName());
            uploadThumbnail(uploadedBitmap, item);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    private static StorageReference getStorage() {
        return FirebaseStorage.getInstance()
        .getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com");
    }

    public static StorageReference getThumbRef(Node node) {
        return getStorage()
                .child("thumbs/" + node.getCollectionUid() + "/" + node.getUid());
    }

    public static StorageReference getImageRef(Node node) {
        return  getStorage()
                .child("images/" + node.getCollectionUid() + "/" + node.getUid());
    }

    /**
     * Returns the URL the caller should display. Example: a node owned by the current user with an
     * image but no thumbnail is queued on the first call; a second call finds its uid pending and
     * only returns the image URL, until the upload sets the thumbnail URL.
     */
    public static String getThumbnailUrl(Context context, Node item) {
        if (item.hasThumbImageUrl())
            return item.getThumbImageUrl(); // We have a thumbnail already
        if (UserUtils.getCurrentUid().equals(item.getCollectionOwnerUid())
                && null != context
                && item.hasImageUrl()
                && !pendingUids.contains(item.getUid())) {
            pendingUids.add(item.getUid());
            Log.v(DateUtils.logTag, "Queuing image for " + item.getName());
            // offer returns at once without waiting for space in the queue.
            thumbnailQueue.offer(new ThumbnailTask(context, item));
            // It's our item and no thumbnail has been created yet, so create one
        }
        return item.getImageUrl();
    }

    public static float dpToPx(float dp) {
        // Multiplies by the system display density; with density 2.0, 8 dp gives 16 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    private static void uploadThumbnail(Bitmap uploadedBitmap, Node item) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (null != uploadedBitmap) {
            // Encodes the bitmap as WebP at quality 100 into memory before the upload.
            uploadedBitmap.compress(Bitmap.CompressFormat.WEBP, 100, byteArrayOutputStream);
            byte[] data = byteArrayOutputStream.toByteArray();
            //uploading the image
            StorageReference storageRef = getThumbRef(item);
            StorageMetadata.Builder metadata = new StorageMetadata.Builder();
            metadata.setContentType("image/webp");
            storageRef.putBytes(data, metadata.build())
                    // Thumbnail upload finished, get the URL
                    .continueWithTask(thumbnailImageTask -> {
                        if (!thumbnailImageTask.isSuccessful()) {
                            Log.w(DateUtils.logTag, "Failed to save thumbnail " + thumbnailImageTask.getException());
                            throw thumbnailImageTask.getException();
                        }
                        return storageRef.getDownloadUrl();
                    })
                    // Store the thumbnail URL and update the record.
                    .addOnCompleteListener(uploadedImageUrlTask -> {
                        if (!uploadedImageUrlTask.isComplete()) {
                            Log.w(DateUtils.logTag, "Thumbnail save Task is not complete "
                                    + uploadedImageUrlTask.getException());
                            return;
                        }
                        try {
                            // getResult throws when the chained task failed; the catch below logs
                            // that case instead of updating the node.
                            Uri downloadUrl = uploadedImageUrlTask.getResult();
                            if ( null == downloadUrl ) {
                                // Don't update the collection record
                                Log.e(DateUtils.logTag, "Thumbnail image URL is empty. Something is seriously wrong");
                                return;
                            } else {
                                item.setThumbImageUrl(downloadUrl.toString());
                            }
                            // Collections update only their thumbnail; other nodes are saved whole
                            // with their search index terms recomputed.
                            if (item.isCollection()) {
                                CollectionManager.updateThumbnail(item);
                            } else {
                                CollectionManager.saveItem(item, new HashSet<>(SearchIndexer.getIndexTerms(item)));
                            }
                            Log.v(DateUtils.logTag, "Saved thumbnail image for " + item.getName());
                        } catch (Exception exception) {
                            Log.e(DateUtils.logTag, "Problem getting image thumbnail: "
                                    + exception);
                        }
                    })
                    .addOnFailureListener(e -> Log.w(DateUtils.logTag, "Image loading failed " + e.getMessage()));
        }
    }
}
