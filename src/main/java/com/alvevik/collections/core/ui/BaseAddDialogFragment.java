/*
 * Abstract dialog fragment that lets the user attach photos to a Node, pick one as its main image,
 * and save it through Firebase Storage. Thumbnails live in imageContainer, whose last child is the
 * add button. Each thumbnail view is tagged with its image URL, and local picks also keep their
 * decoded bitmap in bitmaps under that URL. Images come from the camera (request 9991, after
 * camera permission request 2) or the gallery (request 9992) and go through loadImage, while a
 * Node's stored images come in through loadItem. uploadImages then splits the tagged views into
 * new and stored images, uploads the new ones and hands the node to the subclass's persistItem.
 * Every live instance sits in a static list so finishAllInstances can dismiss them all.
 */
package com.alvevik.collections.core.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.maintenance.ItemArchiver;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.OnFinishedListener;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.GlideProvider;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.NotificationUtils;
import com.alvevik.collections.core.utils.ThumbnailGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseAddDialogFragment extends AppCompatDialogFragment implements OnFinishedListener {

    /**
     * Every instance registers itself in onCreate and leaves in onDestroy, and finishAllInstances
     * walks this list. Because it is static, it is shared by all subclasses.
     */
    private static List<OnFinishedListener> instances = new ArrayList<>();

    /**
     * Shared by every instance and caches both source and transformed images on disk; addThumbnail
     * sets its placeholder.
     */
    protected static final RequestOptions imageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

    /**
     * Decoded bitmaps for local picks, keyed by the same URL string used as the thumbnail tag.
     * uploadImages only uploads content URIs that have an entry here, and the delete button
     * removes the entry.
     */
    protected Map<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * File URI handed to the camera as its output; onActivityResult reads the photo from here
     * rather than from the result Intent.
     */
    protected Uri cameraImageUri;
    /**
     * URL of the image marked as main. Null means none is chosen, and uploadImages then falls back
     * to the first image. After an upload it is rewritten to the download URL.
     */
    protected String selectedImageUrl = null;

    protected FlexboxLayout imageContainer;
    /**
     * The current blocking dialog from showSaveDialog or showBarcodeLookupDialog; whether it is
     * non-null is what onSaveInstanceState records.
     */
    protected AlertDialog dialog;

    protected ImageView addImageView;
    private View rootView;

    /**
     * Read once per instance at construction. When false only one image is allowed, and loaded
     * bitmaps are decoded at 600 instead of 1400 pixels.
     */
    protected boolean allowMultiple = NotificationUtils.isSubscribed();

    /**
     * Stores the root view for snackbars and keyboard hiding, then wires the add button.
     * imageContainer must already be non-null here, because bindAddButton and updateAddButton both
     * look up children in it.
     */
    public void bindRootView(View view) {

        rootView = view;
        addImageView = view.findViewById(R.id.add_image_item);

        bindAddButton();
        updateAddButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Caps a batch of picked images to the free slots, not counting the add button as a slot.
     * Example: maxImageCount 5, allowMultiple, two thumbnails (three children) gives 5 - 2 = 3, so
     * a pick of 4 returns 3. Without allowMultiple the limit is 1 - current, which is 0 or less
     * once an image exists, so the caller's loop adds nothing.
     */
    protected int remainingSlots(int newItemCount) {
        int currentCount = imageContainer.getChildCount() - 1;
        int maxImages = (allowMultiple ? maxImageCount() : 1) - currentCount;
        return Math.min(newItemCount,maxImages);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 2 is the camera permission request made in requestCameraPermission; any other code
        // goes to the superclass.
        if (requestCode != 2) {
            Log.d("BaseAddDialogFragment!", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array means the request was interrupted, and that is handled like a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // We have permission, so take the photo.
            Log.d("BaseAddDialogFragment!", "Camera permission granted - initialize the camera source");
            takePhoto();
        } else {

            Log.e("BaseAddDialogFragment!", "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

            // No-op listener: the OK button only closes the explanation.
            DialogInterface.OnClickListener listener = (dialog, id) -> {
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder
                    .setTitle(getString(R.string.app_name))
                    .setMessage(R.string.no_camera_permission)
                    .setPositiveButton(R.string.ok, listener);
            builder.show();
        }
    }

    protected abstract int maxImageCount();

    @Override
    public void finished() {
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9991 is the capture started in takePhoto. A result that is not cancelled loads the file
        // the camera wrote to cameraImageUri.
        if (requestCode == 9991) {
            if (cameraImageUri != null && resultCode != Activity.RESULT_CANCELED) {
                LoggingUtils.logAnalyticsEventWithParam(getContext(), "image", "type", "camera");
                String data_uri = cameraImageUri.toString();
                loadImage(data_uri);
                Log.d("BaseAddDialogFragment!", "CAMERA Data uri " + data_uri);
            }
        } else if (requestCode == 9992) {
            Log.d("BaseAddDialogFragment!", "IMAGE Data " + data);
            if (data != null) {
                if (data.getClipData() != null) {
                    LoggingUtils.logAnalyticsEventWithParam(getContext(), "image", "type", "photo");

                    ClipData clipData = data.getClipData();
                    int maxItems = remainingSlots(clipData.getItemCount());
                    for (int i=0; i < maxItems; i++) {
                        loadImage(clipData.getItemAt(i).getUri().toString());
                    }
                } else if (data.getData() != null) {
                    loadImage(data.getData().toString());
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records only whether a dialog is open; onViewStateRestored reopens it as the save
        // dialog.
        outState.putBoolean("saveDialogShowing", dialog != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("saveDialogShowing", false)) {
                showSaveDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters first so finishAllInstances no longer reaches this fragment, then closes the
        // dialog so its window is not left attached.
        instances.remove(this);
        dismissDialog();
        super.onDestroy();
    }

    public void dismissDialog() {

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Scales uniformly so the width fits widthMax. The y factor (heightMax / (w / h)) / h reduces
     * to heightMax / w, so with equal maxima, as loadImage passes them, both factors match and the
     * aspect ratio holds. Example: 1400x700 with 360 and 360 scales by about 0.257 to about
     * 360x180.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float widthMax, float heightMax) {

        float currentWidth = bitmap.getWidth();
        float currentHeight = bitmap.getHeight();
        if (currentWidth < 1) currentWidth = 100;
        if (currentHeight < 1) currentHeight = 100;

        Matrix matrix = new Matrix();
        matrix.postScale(widthMax / currentWidth, (heightMax / (currentWidth / currentHeight)) / currentHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, (int) currentWidth,
                (int) currentHeight, matrix, false);
    }

    /**
     * Each listener's finished() dismisses its own dialog fragment.
     */
    protected void finishAllInstances() {
        for (OnFinishedListener onFinishedListener : instances) {
            onFinishedListener.finished();
        }
    }

    /**
     * Shows a stored Node's images as thumbnails without decoding bitmaps, so uploadImages treats
     * them as already stored, then marks the node's main image.
     */
    protected void loadItem(Node node) {
        if (node.getImages().size() > 0) {
            for (String image : node.getImages()) {
                addThumbnail(image);
            }
            updateAddButton();
            selectByUrl(node.getImageUrl());

        } else {
            updateAddButton();
        }
    }

    /**
     * Thumbnail for an already stored image. Glide loads it straight into the view at 136dp and
     * the view gets its buttons at once, unlike loadImage, which waits for a bitmap. Inserting at
     * childCount - 1 keeps the add button last.
     */
    private void addThumbnail(String image) {
        View view = createThumbnailView(image);

        imageOptions.placeholder(R.drawable.ic_loading_placeholder_24dp);
        int size = (int) (136 * imageContainer.getResources().getDisplayMetrics().density);
        ImageView imageView = view.findViewById(R.id.embedded_image);
        GlideProvider.withFragment(this).load(image).apply(imageOptions)
                .override(size).into(imageView);
        decorateThumbnail(view);

        imageContainer.addView(view, imageContainer.getChildCount() - 1);
    }

    /**
     * Adds a thumbnail for a newly picked local image. The empty view is inserted at once. The
     * bitmap arrives later and is then stored in bitmaps, shown scaled to 120dp and given its
     * delete and select buttons. If decoding fails the view stays without buttons or bitmap, and
     * uploadImages skips it.
     */
    protected void loadImage(String imageUrl) {

        View view = createThumbnailView(imageUrl);

        if (imageUrl == null || imageUrl.trim().length() == 0) {
            return;
        }

        // Decode size; larger when allowMultiple. This bitmap is the one later compressed and
        // uploaded.
        int thumbWidth = 600;
        int thumbHeight = 600;

        if (allowMultiple) {
            thumbWidth = 1400;
            thumbHeight = 1400;
        }

        GlideProvider.withFragment(this).asBitmap().load(imageUrl)
                .into(new SimpleTarget<Bitmap>(thumbWidth, thumbHeight) {

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (resource != null && imageContainer != null) {
                            bitmaps.put(imageUrl, resource);

                            int size = (int) (imageContainer.getResources().getDisplayMetrics().density * 120);

                            ImageView imageView = view.findViewById(R.id.embedded_image);
                            imageView.setImageBitmap(scaleBitmap(resource, size, size));

                            decorateThumbnail(view);

                            updateAddButton();

                            // Select the first image automatically
                            if (imageContainer.getChildCount() == 2) {
                                // Two children are this image plus the add button, so this is the
                                // only image.
                                markSelected(view);
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }
                });

        // Runs before the bitmap arrives, so the child count seen in the callback already includes
        // this view.
        imageContainer.addView(view, imageContainer.getChildCount() - 1);
    }

    private void updateAddButton() {
        // The add button's index equals the number of thumbnails. It shows when there are none, or
        // while below maxImageCount with allowMultiple. Example: without allowMultiple one
        // thumbnail gives index 1 and hides it; with a limit of 5, four thumbnails still show it.
        int buttonIndex = imageContainer.getChildCount() - 1;
        setAddButtonVisible(buttonIndex == 0 || (buttonIndex < maxImageCount() && allowMultiple));
    }

    /**
     * Splits thumbnails into local "content" URIs still to upload and URLs already stored.
     * Children without a tag are skipped. With nothing new it persists at once. Otherwise it
     * persists once every upload has returned a download URL. Local images that did not load (no
     * bitmap) are left out.
     */
    protected void uploadImages(com.google.firebase.database.DatabaseReference rootRef, Node node, Set<String> indexTerms) {
        int count = imageContainer.getChildCount();
        List<String> newImages = new ArrayList<>();

        List<String> existingImages = new ArrayList<>();
        final List<UploadTask> uploadTasks = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            Object tag = imageContainer.getChildAt(i).getTag();
            if (tag != null) {
                String imageUrl = tag.toString();
                if (imageUrl.startsWith("content")) {
                    if (bitmaps.get(imageUrl) != null) {
                        newImages.add(imageUrl);
                    }
                } else {
                    existingImages.add(imageUrl);
                }
            }
        }

        // Target number of final URLs; the upload branch persists once existingImages grows to
        // this size.
        int imageCount = newImages.size() + existingImages.size();

        // Nothing to upload: settle the main image and persist now.
        if (newImages.size() == 0) {
            if (selectedImageUrl == null && imageCount > 0) {
                selectedImageUrl = existingImages.get(0);
            }

            // With no images, selectedImageUrl may still be null, and the short-circuit keeps
            // equals from being called on it. A removed or changed main image clears the thumbnail
            // URL and the archived item data.
            if (imageCount == 0 || !selectedImageUrl.equals(node.getImageUrl())) {
                node.setThumbImageUrl(null);
                ItemArchiver.removeItemData(node);
            }

            node.setImageUrl(selectedImageUrl);
            node.getImages().clear();
            node.getImages().addAll(existingImages);

            persistItem(rootRef, node, indexTerms);

        } else {

            // Defaults the main image to the first new one; it is swapped for its download URL
            // when that upload completes.
            if (selectedImageUrl == null) {
                selectedImageUrl = newImages.get(0);
            }

            if (!selectedImageUrl.equals(node.getImageUrl())) {
                node.setThumbImageUrl(null);
                ItemArchiver.removeItemData(node);
            }

            for (String image : newImages) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap bitmap = bitmaps.get(image);

                if (bitmap == null) {
                    continue;
                }

                // WEBP at quality 100, matching the content type set on the metadata below.
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);
                byte[] data = baos.toByteArray();

                String imageName;
                if (node.isCollection()) {
                    // Collections name their image after their own UID
                    imageName = node.getUid();
                } else {
                    // Generate a unique name - use timestamp
                    imageName = String.valueOf(System.currentTimeMillis());
                }
                // The name is recorded on the node before the upload starts.
                node.addImageTimestamp(imageName);

                StorageReference image_ref = ThumbnailGenerator.getImageRef(node).child(imageName);
                StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/webp").build();

                UploadTask uploadTask = image_ref.putBytes(data, metadata);

                uploadTasks.add(uploadTask);

                // The download URL is requested even after a failed upload; that failure is only
                // logged here.
                uploadTask.continueWithTask(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("BaseAddDialogFragment!", "Task failed " + task.getException());
                    }

                    // Continue with the task to get the download URL
                    return image_ref.getDownloadUrl();

                }).addOnCompleteListener(task -> {
                    if (!task.isComplete()) {
                        Log.w("BaseAddDialogFragment!", "Task is not complete " + task.getException());
                    } else {
                        try {

                            // getResult throws if the URL task failed, and the catch below shows a
                            // save error.
                            Uri downloadUri = task.getResult();

                            if (downloadUri != null) {
                                // Uploads can finish in any order, so download URLs are appended
                                // after the stored ones in the order they finish.
                                existingImages.add(downloadUri.toString());

                                if (selectedImageUrl.equals(image)) {
                                    selectedImageUrl = downloadUri.toString();
                                }

                                // Only the completion that brings the list to imageCount persists,
                                // so the item is written once. Example: 2 stored and 3 new give
                                // imageCount 5; the third download URL makes the size 5 and calls
                                // persistItem.
                                if (existingImages.size() == imageCount) {
                                    node.getImages().clear();
                                    node.getImages().addAll(existingImages);
                                    node.setImageUrl(selectedImageUrl);
                                    persistItem(rootRef, node, indexTerms);
                                }

                            } else {
                                Log.e("BaseAddDialogFragment!", "Something is seriously wrong. Should probably bail as we'll be stuck in here forever.");
                                throw new Exception("No download URL");
                            }
                        } catch (Exception e) {
                            dismissDialog();
                            CollectionUiHelper.showSnackbarRes(rootView, R.string.error_item_save, Snackbar.LENGTH_LONG);
                        }
                    }
                });

                // A failed upload cancels the other uploads and closes the dialog, so the list
                // does not reach imageCount and persistItem is not called.
                uploadTask.addOnFailureListener(exception -> {
                    // Handle unsuccessful uploads
                    // Cancel any other uploads

                    for (UploadTask otherUploadTask : uploadTasks) {
                        if (!otherUploadTask.isComplete() || !otherUploadTask.isCanceled()) {
                            otherUploadTask.cancel();
                        }
                    }

                    dismissDialog();
                });
            }
        }
    }

    protected void setAddButtonVisible(boolean visible) {
        // Looks the button up inside imageContainer by id and binds its click listener again on
        // every call.
        View view = imageContainer.findViewById(R.id.add_image_item);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setOnClickListener(v -> showImageSourceDialog());
    }

    /**
     * The tag carries the URL that uploadImages, selection and deletion read back. The view is
     * inflated without a parent, so the caller chooses where it goes.
     */
    public View createThumbnailView(String imageUrl) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_image, null, false);
        view.setTag(imageUrl);
        return view;
    }

    protected void bindAddButton() {
        imageContainer.findViewById(R.id.add_image_item).setOnClickListener(v -> showImageSourceDialog());
    }

    /**
     * Buttons are added only once a thumbnail has its image, and markSelected finds the marker by
     * its fixed id 2. Tapping the thumbnail itself makes it the main image.
     */
    @SuppressLint("ResourceType")
    private void decorateThumbnail(View view) {
        ConstraintLayout constraintLayout = (ConstraintLayout) view;

        int buttonSize = (int) (imageContainer.getResources().getDisplayMetrics().density * 32);
        int buttonPadding = (int) (imageContainer.getResources().getDisplayMetrics().density * 6);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(buttonSize, buttonSize);
        ConstraintLayout.LayoutParams layoutParamsCheck = new ConstraintLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.setMargins(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        layoutParamsCheck.setMargins(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        // Id 1 is the delete button, id 2 the selection marker
        ImageView deleteButton = new AppCompatImageView(getContext());
        deleteButton.setId(1);
        deleteButton.setLayoutParams(layoutParams);
        deleteButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        deleteButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_delete_tint_24dp));
        deleteButton.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.oval_white));
        constraintLayout.addView(deleteButton, 1);

        ImageView checkButton = new AppCompatImageView(getContext());
        checkButton.setId(2);
        checkButton.setLayoutParams(layoutParamsCheck);
        checkButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        checkButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.circle));
        checkButton.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.oval_white));
        constraintLayout.addView(checkButton, 2);

        // Cloned after both views are added so the set includes them. Delete goes top-right, the
        // marker top-left.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(deleteButton.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(deleteButton.getId(), ConstraintSet.RIGHT, constraintLayout.getId(), ConstraintSet.RIGHT, 0);

        constraintSet.connect(checkButton.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(checkButton.getId(), ConstraintSet.LEFT, constraintLayout.getId(), ConstraintSet.LEFT, 0);
        constraintSet.applyTo(constraintLayout);

        // Deleting drops the bitmap so it is not uploaded and clears the main image if it pointed
        // here. No other thumbnail is selected, so uploadImages falls back to the first image.
        deleteButton.setOnClickListener(v -> {
            bitmaps.remove(view.getTag().toString());
            imageContainer.removeView(view);

            Object selected = view.getTag();
            if (selected != null && selected.equals(selectedImageUrl)) {
                selectedImageUrl = null;
            }

            updateAddButton();
        });

        view.setOnClickListener(v -> markSelected(view));
    }

    /**
     * Resets every marker to the empty circle, then checks this one. The add button and thumbnails
     * still loading have no id 2 child, hence the null checks. The view's tag becomes the main
     * image URL.
     */
    @SuppressLint("ResourceType")
    private void markSelected(View view) {
        int count = imageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View imageView = imageContainer.getChildAt(i);
            ImageView selectView = imageView.findViewById(2);
            if (selectView != null) {
                selectView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.circle));
            }
        }

        ImageView selectView = view.findViewById(2);
        if (selectView != null) {
            selectView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_check_circle_tint_24dp));
        }
        selectedImageUrl = view.getTag().toString();
    }

    /**
     * Marks the thumbnail whose tag equals the URL; if no thumbnail matches, the selection stays
     * as it was.
     */
    private void selectByUrl(String imageUrl) {

        if (imageUrl == null) return;

        int count = imageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View imageView = imageContainer.getChildAt(i);
            if (imageUrl.equals(imageView.getTag())) {
                markSelected(imageView);
                selectedImageUrl = imageUrl;
                break;
            }
        }
    }

    /**
     * Choices are matched by their label text, so the array and the comparisons must change
     * together. The gallery always allows several picks; onActivityResult trims them to the free
     * slots.
     */
    private void showImageSourceDialog() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Photo!");
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("Take Photo")) {
                startCamera();
            } else if (items[item].equals("Choose from Library")) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, 9992);
            } else if (items[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Handles the camera button press.
     */
    private void startCamera() {
        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.

        if (getActivity() == null) {
            LoggingUtils.writeLog(LoggingUtils.defaultCategory, "Activity is null when checking permission!" );
            return;
        }

        int rc = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * With no rationale due, the system prompt is shown at once. Otherwise a snackbar explains
     * first, and its OK button makes the request. Both use code 2, which
     * onRequestPermissionsResult expects.
     */
    private void requestCameraPermission() {
        Log.w("BaseAddDialogFragment!", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            requestPermissions(permissions, 2);
            return;
        }

        View.OnClickListener listener = view -> requestPermissions(permissions,
                2);

        Snackbar snackbar = Snackbar.make(rootView, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ok, listener);
        snackbar.show();
    }

    /**
     * Created in the app's private files directory; createTempFile adds a unique part to the
     * timestamped prefix, so names do not clash.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return File.createTempFile(imageFileName, ".jpg", getContext().getFilesDir());
    }

    protected abstract void persistItem(com.google.firebase.database.DatabaseReference rootRef, Node node, Set<String> indexTerms);

    /**
     * Starts the camera writing into a new private file, exposed through the FileProvider
     * authority named by R.string.file_provider. If the file cannot be made or the camera cannot
     * start, a snackbar is shown and no request is sent.
     */
    private void takePhoto() {

        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException exception) {
            Log.e("BaseAddDialogFragment!", "Error creating photo image file: " + exception.getMessage());
            CollectionUiHelper.showSnackbarRes(getView(), R.string.error_taking_photo, Snackbar.LENGTH_INDEFINITE);
        }

        if (photoFile != null) {


            try {
                cameraImageUri = FileProvider.getUriForFile(getContext(),
                        getString(R.string.file_provider),
                        photoFile);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                // Before Lollipop the capture intent does not pass the output URI's access along,
                // so read and write access is granted to each app that can handle it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<ResolveInfo> resInfoList =
                            getContext().getPackageManager()
                                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, cameraImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                startActivityForResult(intent, 9991);
            } catch (Exception exception) {
                Log.e("BaseAddDialogFragment!", "Error taking photo: " + exception.getMessage());
                CollectionUiHelper.showSnackbarRes(getView(), R.string.error_taking_photo, Snackbar.LENGTH_INDEFINITE);
            }
        }
    }

    @Override
    public void dismiss() {
        // Closes the dialog first; dismissAllowingStateLoss does not throw when called after the
        // state has been saved.
        dismissDialog();
        super.dismissAllowingStateLoss();
    }

    protected void hideKeyboard() {
        // Does nothing until bindRootView has stored the root view.
        if (rootView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void hideKeyboardInternal() {
        if (rootView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Non-cancelable, so back and outside taps do not close it. It is kept in dialog so
     * dismissDialog, onDestroy and state saving see it.
     */
    protected void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(R.string.item_save_title)
                .setMessage(R.string.item_save);
        builder.setCancelable(false);
        dialog = builder.show();
    }

    /**
     * Shares the dialog field with the save dialog, so opening one replaces the reference to the
     * other.
     */
    protected void showBarcodeLookupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.barcode_lookup_title))
                .setMessage(getString(R.string.barcode_lookup_text));
        builder.setCancelable(false);
        dialog = builder.show();
    }
}
