/*
 * Finds the newest photo or video under a DCIM folder and shows its thumbnail on a gallery button.
 * The constructor hides the thumbnail, the button and the video badge. doInBackground queries the
 * media store for the newest image and the newest video, picks the newer of the two, and builds
 * its thumbnail and content URI. onPostExecute then shows the views, marks videos with the badge
 * and hides the progress bar. openMedia reads the path and URI that the task left behind, so it
 * does nothing until the task has completed with a result.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.runnable;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

import java.lang.ref.WeakReference;

public class UpdateGallery extends AsyncTask<Object, Object, Object> {

    /**
     * The standard DCIM folder name, used as a path segment in both media queries.
     */
    private static final String STORAGE_PATH_PREFIX = Environment.DIRECTORY_DCIM;

    private final ContentResolver mContentResolver;

    private final WeakReference<ImageView> mThumbnail;

    private final WeakReference<ImageButton> mButton;

    private final WeakReference<ProgressBar> mProgress;

    private final WeakReference<ImageView> mVideoIcon;

    /**
     * Set by getLatestImage only when a row is found; otherwise it keeps its earlier value, which
     * is zero on a fresh task.
     */
    private long mImageId;

    private long mImageDateTaken;

    private String mImageFileLocation = null;

    private long mVideoId;

    private long mVideoDateTaken;

    private String mVideoFileLocation = null;

    /**
     * Loaded in the background and handed to the thumbnail on the UI thread, or recycled if the
     * views are gone by then.
     */
    private Bitmap mBitmap;

    private Uri mUri = null;

    /**
     * Null means no media was found. Both openMedia and onPostExecute branch on it.
     */
    private String mGalleryPath = null;
    
    public UpdateGallery(ImageView thumbnail, ImageButton button, ImageView videoIcon,
            ProgressBar progress) {
        // Hidden here so a stale thumbnail is not shown while the lookup runs. The progress bar is
        // left as the caller set it.
        thumbnail.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
        videoIcon.setVisibility(View.INVISIBLE);

        mThumbnail = new WeakReference<ImageView>(thumbnail);
        mButton = new WeakReference<ImageButton>(button);
        mProgress = new WeakReference<ProgressBar>(progress);
        mVideoIcon = new WeakReference<ImageView>(videoIcon);

        mContentResolver = ApplicationLive.getContext().getContentResolver();
    }

    @Override
    protected Object doInBackground(Object... params) {
        Log.get().method();

        ImageView thumbnail = mThumbnail.get();
        ImageButton button = mButton.get();
        ImageView videoIcon = mVideoIcon.get();
        ProgressBar progress = mProgress.get();
        // If any view has been collected, the result could not be shown, so the queries are
        // skipped.
        if (thumbnail == null || button == null || videoIcon == null || progress == null) {
            return null;
        }

        getLatestImage();
        getLatestVideo();

        // Ties go to the image. When neither query finds anything, both dates are zero, the image
        // branch is taken, and its null path leaves everything unset. For example, an image taken
        // at 1000 and a video taken at 2000 select the video branch.
        if (mImageDateTaken >= mVideoDateTaken) {
            mGalleryPath = mImageFileLocation;

            if (mGalleryPath != null) {
                mBitmap = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, mImageId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);

                // The content URI is the collection URI with the row id appended; openMedia hands
                // it to the viewer.
                mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(
                        String.valueOf(mImageId)).build();
            }
        } else {
            mGalleryPath = mVideoFileLocation;
            if (mGalleryPath != null) {
                mBitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, mVideoId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);

                mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(
                        String.valueOf(mVideoId)).build();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Log.get().method();

        ImageView thumbnail = mThumbnail.get();
        ImageButton button = mButton.get();
        ImageView videoIcon = mVideoIcon.get();
        ProgressBar progress = mProgress.get();

        // If the views were collected while the task ran, the bitmap is freed at once because
        // nothing will display it.
        if (thumbnail == null || button == null || videoIcon == null || progress == null) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            return;
        }

        if (mGalleryPath == null) {
            thumbnail.setVisibility(View.INVISIBLE);
            button.setVisibility(View.INVISIBLE);
            videoIcon.setVisibility(View.INVISIBLE);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            // Uses the same comparison as doInBackground, so the badge appears exactly when the
            // video branch was chosen.
            if (mImageDateTaken >= mVideoDateTaken) {
                videoIcon.setVisibility(View.INVISIBLE);
            } else {
                videoIcon.setVisibility(View.VISIBLE);
            }
        }

        if (mBitmap != null) {
            thumbnail.clearAnimation();
            thumbnail.destroyDrawingCache();
            thumbnail.setImageBitmap(mBitmap);
        }

        // Hidden in every branch where the views still exist, including when no media was found.
        progress.setVisibility(View.INVISIBLE);
    }

    private void getLatestImage() {
        Log.get().method();

        // Reset first so that a query with no rows leaves the path null rather than a stale one
        // from an earlier run.
        mImageFileLocation = null;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
        };

        // Matches any file path that contains a DCIM directory segment, including folders nested
        // beneath it.
        String query = MediaStore.Images.Media.DATA + " LIKE '%/" + STORAGE_PATH_PREFIX + "/%'";

        // Sorted newest first, so only the first row is read.
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = null;
        try {
            cursor = mContentResolver
                    .query(baseUri, projection, query, null, sortOrder);

            if (null != cursor && cursor.moveToFirst()) {
                mImageId = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                mImageFileLocation = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                mImageDateTaken = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
            }
        } finally {

            // Closing in finally releases the cursor even if a column read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Performs the same lookup as getLatestImage on the video collection.
     */
    private void getLatestVideo() {
        Log.get().method();

        mVideoFileLocation = null;
        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN
        };

        String query = MediaStore.Video.Media.DATA + " LIKE '%/" + STORAGE_PATH_PREFIX + "/%'";

        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        Cursor cursor = null;
        try {
            cursor = mContentResolver
                    .query(baseUri, projection, query, null, sortOrder);

            if (null != cursor && cursor.moveToFirst()) {
                mVideoId = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Video.Media._ID));
                mVideoFileLocation = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                mVideoDateTaken = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void openMedia() {
        Log.get().method();
        if (mGalleryPath != null) {

            String extension = MimeTypeMap.getFileExtensionFromUrl(mGalleryPath);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);

            // First tries a review action in one specific gallery package, with the MIME type
            // guessed from the file extension. If no activity resolves it, the method falls back
            // to a generic view intent, and does nothing if that also resolves to no activity.
            Intent albumMediaIntent = new Intent(
                    "com.android.camera.action.REVIEW")
                    .setPackage("com.sonyericsson.album")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setDataAndType(mUri, type);
            if (albumMediaIntent.resolveActivity(ApplicationLive.getContext().getPackageManager()) != null) {
                ApplicationLive.getContext().startActivity(albumMediaIntent);
            } else {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addCategory(Intent.CATEGORY_DEFAULT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setDataAndType(mUri, type);
                if (viewIntent.resolveActivity(ApplicationLive.getContext().getPackageManager()) != null) {
                    ApplicationLive.getContext().startActivity(viewIntent);
                }
            }
        }
    }
    
    public void clear() {  
        Log.get().method();
        mButton.clear();
        mThumbnail.clear();
        mVideoIcon.clear();
        mProgress.clear();
    }

}
