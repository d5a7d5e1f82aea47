/*
 * Lets the user view, add and delete up to three images for a request and hands the edited list
 * back to the caller. The list arrives in the MEDIAS intent extra and is shown in two places: a
 * horizontal strip (TwoWayView backed by MediaAdapter) and one large ImageView. now_showing is the
 * index in mMedias of the large image. Swipes, strip clicks, deletions and new media all move it,
 * and showMedia recomputes it from the list. New images come from a chooser that offers a gallery
 * picker and a camera capture; the capture's target file is kept in mCurrentPhotoPath. Saved state
 * carries that path and the list across recreation, and pressing back or the back button returns
 * the list with RESULT_OK.
 */
package com.zenvemex.iyc.activity.request;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.adapter.MediaAdapter;
import com.zenvemex.iyc.util.FileUtils;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.SimpleGestureFilter;
import com.zenvemex.iyc.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class RequestMediaManagerActivity extends BaseFragmentActivity
                                         implements SimpleGestureFilter.SimpleGestureListener {

    /**
     * One key serves three uses: the incoming intent extra, the outgoing result extra and the
     * saved-state entry for the list.
     */
    public static final String MEDIAS = "MEDIAS";
    private SimpleGestureFilter detector;
    private ImageView imageView;
    /**
     * Passed to startActivityForResult; onActivityResult never checks it and only looks at the
     * result code.
     */
    private static final int ISSUE_MEDIA_REQUEST_CODE = 1102;
    /**
     * Absolute path of the temp file the camera was asked to write. Non-null means a capture
     * result is still expected, and onActivityResult clears it once the photo is added.
     */
    private String mCurrentPhotoPath;
    private static final String CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";
    private List<RequestTemplateMedia> mMedias;
    /**
     * It becomes -1 after the last item is deleted or when a restored list is empty. If onCreate
     * finds an empty list it stays at Java's default 0; the bounds checks in moveLeft and
     * moveRight still find nothing to move to.
     */
    private int now_showing;
    private TwoWayView twoWayView;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so a saved list, including additions and deletions, replaces
        // the one that onCreate read from the intent, and its first media is shown in place of
        // the intent's. An emptied list hides the image as the last deletion did.
        mCurrentPhotoPath = savedInstanceState
                .getString(CURRENT_PHOTO_PATH);
        mMedias = savedInstanceState.getParcelableArrayList(MEDIAS);
        reloadTwoWayView();
        if (mMedias.isEmpty()) {
            now_showing = -1;
            imageView.setVisibility(View.INVISIBLE);
        } else {
            showMedia(mMedias.get(0));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(me);
        // The detector sees every touch before normal dispatch, so swipes are caught even over
        // child views. Returning super's result keeps the buttons and the strip clickable.
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // Swipe direction codes as reported by SimpleGestureFilter
        switch (direction) {

            // A left swipe steps to the next item and a right swipe to the previous one. Other
            // codes are ignored.
            case SimpleGestureFilter.SWIPE_LEFT:
                moveRight();
                break;
            case SimpleGestureFilter.SWIPE_RIGHT:
                moveLeft();
                break;
        }
    }

    /**
     * Double taps do nothing; the empty body only satisfies
     * SimpleGestureFilter.SimpleGestureListener.
     */
    @Override
    public void onDoubleTap() {
    }

    private void moveLeft(){
        // The > 0 test already excludes -1. Example: with 3 items at index 0, a right swipe does
        // nothing.
        if(now_showing!= -1 && now_showing > 0){
            now_showing--;
            showMedia(mMedias.get(now_showing));
        }
    }

    private void moveRight(){
        // Example: with 3 items the upper bound is 2, so a left swipe at index 2 does nothing, and
        // one at index 1 shows index 2.
        if(now_showing!= -1 &&  now_showing < mMedias.size() -1){
            now_showing++;
            showMedia(mMedias.get(now_showing));
        }
    }

    public void showMedia(final RequestTemplateMedia media){
        if(media != null){
            // indexOf compares with equals. A media that is not in the list would set now_showing
            // to -1 and turn swiping off.
            now_showing = mMedias.indexOf(media);
            imageView.setVisibility(View.VISIBLE);

            // The image is loaded only when URLUtil accepts the value as a URL. Otherwise the view
            // keeps whatever bitmap it last had.
            if (URLUtil.isValidUrl(media.getMedia_url())) {
                ImageLoader.getInstance().displayImage(media.getMedia_url(), imageView);
            }

            // The listener is replaced on every call, so a long press always targets the media
            // passed in most recently. Returning false reports the long click as not handled.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    deleteMedia(media);
                    return false;
                }
            });
        }
    }

    /**
     * Removal waits for the positive button, and the list is untouched until then.
     */
    public void deleteMedia(final RequestTemplateMedia media){
        if(media != null){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // The media is looked up again when the button is pressed, so if it is
                            // no longer in the list nothing changes.
                            int index = mMedias.indexOf(media);
                            if(index != -1 && mMedias.remove(media)){
                                reloadTwoWayView();
                                // now_showing is decremented whichever item was removed. Example:
                                // with 3 items showing index 2, deleting it gives 1, the new last
                                // item. Deleting index 0 gives -1, which is raised to 0, the new
                                // first item.
                                now_showing--;
                                if (now_showing == -1){
                                    now_showing = 0;
                                }
                                if(mMedias.size() > 0){
                                    // showMedia then recomputes now_showing from the list it picks
                                    // from.
                                    showMedia(mMedias.get(now_showing));
                                } else {
                                    now_showing = -1;
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(RequestMediaManagerActivity.this);
            builder.setMessage(getString(R.string.request_media_remove)).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.cancel, dialogClickListener).show();
        }
    }

////////////////////////////////////////////////////////
///////////////////////MEDIA//////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves both the list and mCurrentPhotoPath as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        //Is from the gallery
        if (data != null && data.getData() != null) {

            Uri uri = data.getData();

            if (uri != null) {

                try {

                    // The stored media keeps the path that FileUtils.getPath returns for the Uri,
                    // not the Uri itself.
                    String path = FileUtils.getPath(this, uri);

                    if (path == null) {
                        Utils.toast(RequestMediaManagerActivity.this, getString(R.string.error_image_nonrecoverable)).show();
                        return;
                    }

                    ContentResolver contentResolver = getContentResolver();
                    String type = contentResolver.getType(uri);

                    if (type != null) {

                        // Only the first character of the MIME type is tested. "image/png" is
                        // added; types starting with any other letter are dropped without a
                        // message.
                        String file_type = type.substring(0, 1);

                        switch (file_type) {
                            case "i":
                                RequestTemplateMedia newMedia = new RequestTemplateMedia(type, path);
                                mMedias.add(newMedia);
                                // Shows it and makes it the one that swipes and a long press act on.
                                showMedia(newMedia);
                                reloadTwoWayView();
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    imageView.setImageResource(R.drawable.add_image);
                    Toast.makeText(RequestMediaManagerActivity.this, getString(R.string.error_image_nonrecoverable), Toast.LENGTH_SHORT).show();
                }
            }

            //Is a new photo
        } else if (mCurrentPhotoPath != null) {
            // The captured file is decoded and set on the view directly here, sized by
            // Utils.adjustBitmapToResource against the view.
            Bitmap bitmap = Utils.adjustBitmapToResource(imageView, mCurrentPhotoPath);
            imageView.setImageBitmap(bitmap);

            String type = getContentResolver().getType(Uri.parse(mCurrentPhotoPath));
            mMedias.add(new RequestTemplateMedia(type, mCurrentPhotoPath));
            // The photo shown is the one that swipes and a long press act on.
            showMedia(mMedias.get(mMedias.size() - 1));
            // Clearing it stops a later result without data from adding the same file again.
            mCurrentPhotoPath = null;
            reloadTwoWayView();
        } else {
            // Reached when there is neither a data Uri nor a pending capture path.
            Toast.makeText(RequestMediaManagerActivity.this, R.string.error_image_nonrecoverable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called. finishWithResult finishes the activity itself, so back always
        // returns the edited list with RESULT_OK.
        finishWithResult();
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // The caller must put a MEDIAS list in the intent, because the list is used below without
        // a null check.
        mMedias = getIntent().getParcelableArrayListExtra(MEDIAS);

        this.detector = new SimpleGestureFilter(this,this);
        // These thresholds decide which gestures SimpleGestureFilter reports to onSwipe as swipes.
        detector.setSwipeMinVelocity(20);
        detector.setSwipeMinDistance(150);
        detector.setSwipeMaxDistance(1000);

        imageView = (ImageView) findViewById(R.id.imageView_how_1);

        Button back = (Button) findViewById(R.id.button_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
                overridePendingTransition(0, R.anim.zoom_out);
            }
        });

        Button add_photo = (Button) findViewById(R.id.locationButton);
        // The intent's list is the one this screen edits, so a recreated screen may find it empty.
        if (!mMedias.isEmpty()) showMedia(mMedias.get(0));
        reloadTwoWayView();

        // Without image capture the add button is hidden, and the gallery choice goes with it.
        if (Utils.isImageCaptureAvailable(this)) {
            add_photo.setOnClickListener(listener_add_media);
        } else {
            add_photo.setVisibility(View.INVISIBLE);
        }
    }

    private final View.OnClickListener listener_add_media = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The limit is checked only here. With 3 items the chooser never opens and a toast is
            // shown instead.
            if(mMedias != null && mMedias.size() < 3){
                // Media from gallery intent
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);

                // Photo from camera from intent
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                try {
                    // The file is created before the chooser opens so that its path is known to
                    // onActivityResult, and through saved state to a recreated activity.
                    File f = Utils.createImageTempFile(getBaseContext());
                    mCurrentPhotoPath = f.getAbsolutePath();
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

                    // Menu chooser tile
                    Intent chooserIntent = Intent.createChooser(
                            pickIntent,
                            getString(R.string.request_new_chooser_title));

                    // Add the camera option first
                    chooserIntent.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[] { takePhotoIntent });

                    startActivityForResult(chooserIntent, ISSUE_MEDIA_REQUEST_CODE);

                }catch (Exception ex){
                    Toast.makeText(getBaseContext(), R.string.error_io_memory, Toast.LENGTH_SHORT).show();
                }

            }else{
                Toast.makeText(getBaseContext(), R.string.error_three_medias_maximum, Toast.LENGTH_SHORT).show();
            }
        }
    };

        @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
            outState.putString(CURRENT_PHOTO_PATH, mCurrentPhotoPath);
            // mMedias is declared as a List, so it is copied into an ArrayList because
            // putParcelableArrayList takes an ArrayList; finishWithResult does the same.
            outState.putParcelableArrayList(MEDIAS, new ArrayList<>(mMedias));
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(MEDIAS, new ArrayList<>(mMedias));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The strip is set up on the first call and the adapter is created once. Later calls hand the
     * current list to refresh, which matters after a restore swaps in a new list object.
     */
    private void reloadTwoWayView(){
        if(twoWayView == null){
            setUpTwoWayView();
        }
        if(twoWayView.getAdapter() == null){
            MediaAdapter mediaAdapter = new MediaAdapter(getBaseContext(), mMedias);
            twoWayView.setAdapter(mediaAdapter);
        } else {
            ((MediaAdapter) twoWayView.getAdapter()).refresh(mMedias);
        }
    }

    private void setUpTwoWayView(){
        twoWayView = (TwoWayView) findViewById(R.id.list);
        try {
            twoWayView.setLongClickable(true);
        } catch (Exception ex){

        }
        // A long press on a strip item opens the delete dialog for that position.
        twoWayView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteMedia(mMedias.get(position));
                return false;
            }
        });

        // Selecting or clicking a strip item both show it and make it current.
        twoWayView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showMedia(mMedias.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        twoWayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMedia(mMedias.get(position));
            }
        });
    }
}
