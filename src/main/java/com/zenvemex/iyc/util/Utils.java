/*
 * Static helpers shared by the app's screens: decoding and downscaling images, managing temporary
 * photo files, binding news, CSV and request records into list views, building alert dialogs and
 * the jurisdiction and language pickers, theming the toolbar, and checking runtime permissions.
 * Most helpers keep no state of their own and act on the context and views passed in. The shared
 * state is the static dialog field, which both pickers overwrite with the dialog they show and
 * which their click and back-key handlers dismiss. Global values are read from and written to
 * ApplicationController, such as the current jurisdiction, the current language and the default
 * data. A picker choice is stored there, and a language change then finishes the calling activity
 * and restarts MainActivity. The photo helpers fit a sequence: createImageTempFile gives a file
 * under the storage directory, adjustBitmapToResource decodes a downscaled bitmap from a path, and
 * removeTempFile deletes the file.
 */
package com.zenvemex.iyc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.ImageViewActivity;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.csv.CSVViewActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.adapter.JurisdictionAdapter;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.csv.CSVRowMetadata;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonLanguage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Suppresses the warning for ignored return values, such as the booleans from File.mkdirs and
 * File.delete in getStorageDir and removeTempFile.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class Utils {
    /**
     * Target width in pixels; adjustBitmapToResource divides the photo width by it to choose a
     * sample size.
     */
    private static final int RESOLUTION_X = 450;
    /**
     * Target height, paired with RESOLUTION_X, so a photo is scaled against a 450x450 box.
     */
    private static final int RESOLUTION_Y = 450;
    private static final int QUALITY_IMAGE = 70;

    /**
     * Used as the name of the SharedPreferences file that removeDefaultJurisdiction clears, not as
     * a key inside it.
     */
    public static final String PREFS_LAST_JURISDICTION = "ZENVEMEX_IYC_LAST_JURISDICTION";
    /**
     * Holds the most recent picker dialog built by showJurisdictionPicker or showLanguagePicker.
     * Each call replaces it, and the click and back-key handlers dismiss whatever it holds at that
     * moment, so only one picker should be open at a time.
     */
    public static AlertDialog dialog = null;

    /**
     * Matches a whole img tag lazily, from "<img" up to the first ">" that follows.
     */
    public static final String PATTER_IMAGE_TAG = "(<img.*?>)";
    /**
     * Matches a src attribute with its quoted value; the lazy ".*?" stops at the first quote of
     * either kind after the opening one.
     */
    public static final String PATTER_IMAGE_SRC = "(src=[\"'].*?[\"'])";
    public static final String PATTER_IMAGE_URL = "(http.*(\\.jpg|\\.png|\\.jpeg){1,1})";

    /**
     * Request code that showPermissionDialog passes to ActivityCompat.requestPermissions; the
     * calling activity sees it again in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 250;

    /**
     * Minutes since
     * @param date
     * @return
     */
    public static int minutesSinceDate(Date date) {
        // A null date yields Integer.MAX_VALUE, so a check such as "older than N minutes" treats a
        // missing date as very old.
        if (date == null)
            return Integer.MAX_VALUE;
        // Both instants are floored to whole epoch minutes before subtracting, so the count steps
        // at minute boundaries: a date at 10:04:59 with a current time of 10:05:01 gives 1, though
        // only two seconds passed. A date in the future gives a negative result.
        return (int)((Calendar.getInstance().getTimeInMillis() / 1000 / 60) - (date.getTime() / 1000 / 60));
    }

    /**
     * copyFile
     * @param sourceFile
     * @param destFile
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;
        source = new FileInputStream(sourceFile).getChannel();
        // Opening a FileOutputStream creates destFile or truncates it, so any previous content is
        // replaced.
        destination = new FileOutputStream(destFile).getChannel();
        try {
            // Copies from position 0 for the full source size in a single transferTo call.
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Prompt for google play services if not available
     * @param context
     * @return
     */
    public static boolean checkPlayServices(Context context) {
        // Stays false for every non-success code, whether or not the error is user-recoverable.
        boolean success = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Only a user-recoverable error gets the toast and the store page; other error codes
            // return false without any message.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try {
                    Toast.makeText(context, context.getString(R.string.error_google_services), Toast.LENGTH_SHORT).show();
                    // The market: URI opens the Play Services listing in the store app; if no
                    // activity handles it, startActivity throws and the catch below prints the
                    // trace.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    context.startActivity(intent);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            success = true;
        }

        return success;
    }


    /**
     * Checks for the camera capture intent. It returns true when at least one activity can take a
     * picture.
     */
    public static boolean isImageCaptureAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list =
            packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits results to activities in the default category, which are the
        // ones an implicit startActivity can launch; an empty list means no camera app can take
        // the picture.
        return list.size() != 0;
    }


    /**
     * Convert the byte array to an Bitmap
     * @param image The image that has to be converted to an bitmap
     * @return Return the converted bitmap
     */
    public static Bitmap convertBytesToBitmap(byte[] image) {
        // Stays null when decoding fails or when the catch below runs.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int scale = 1;
            while ((options.outWidth / scale / 2) >= 20 &&
                    (options.outHeight / scale / 2) >= 20) {
                scale *= 2;
            }
            //Decode with inSampleSize
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Each decoded dimension is divided by the sample size; a value of 1 decodes at full
            // size.
            decodeOptions.inSampleSize = scale;
            // inPurgeable lets the system reclaim pixel memory on older Android releases; newer
            // releases ignore it.
            decodeOptions.inPurgeable = true;
            // A null array makes the ByteArrayInputStream constructor throw NullPointerException,
            // which the empty catch turns into a null return.
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(image), null, decodeOptions);
        }catch (NullPointerException e) {
        }

        return bitmap;
    }


    /**
     * Adjust the ImageView after taking an image
     * @param mImageView ImageView from the current view
     * @param mCurrentPhotoPath
     * @return
     */
    public static Bitmap adjustBitmapToResource(ImageView mImageView, String mCurrentPhotoPath
    ) {

        // Get the dimensions of the View
        int targetW = RESOLUTION_X;
        int targetH = RESOLUTION_Y;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the images
        int scaleFactor = 1;

        // With both targets fixed at 450, this test always passes.
        if ((targetW > 0) || (targetH > 0)) {
            // Each axis is divided with integer division and the smaller ratio wins, so the
            // tighter axis stays at or above the target: a 1800x1350 photo gives min(4, 3) = 3, or
            // 600x450. A photo under 450 px on either axis gives 0, which the decoder treats like
            // 1, and the decoder may round a factor that is not a power of two down to one.
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        // The second decode, with inJustDecodeBounds cleared, produces the actual downsampled
        // bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        // Only makes the view visible; the bitmap is not set here, so the caller must set it.
        mImageView.setVisibility(View.VISIBLE);

        return bitmap;
    }



    /**
     * Creates the temp File to store the taken image
     * @param context Context of the current activity
     * @throws IOException
     */
    public static File createImageTempFile(Context context) throws IOException {
        // The pattern gives names to the second in the default locale; createTempFile adds random
        // characters after the trailing underscore, so two captures in the same second still get
        // distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // When getStorageDir returns null, File.createTempFile falls back to the system temp
        // directory.
        File image = File.createTempFile(imageFileName, ".PNG", getStorageDir(context));
        Log.e("File pathh", image.getAbsolutePath());
        return image;
    }

    /**
     * Creates the storage directory for the IYC images if it doesn't exist
     * @param context Context of the current activity
     * @return the storage directory in external storage or null if it can't be created
     */
    private static File getStorageDir(Context context) {
        File mediaStorageDir = null;

        // External storage is used only when mounted; otherwise the method returns null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory()+ "/dcim/IYC");
            // This location works best if you want the created images to be shared
            // between applications and persist after your app has been uninstalled.
            if (!mediaStorageDir.mkdirs()) {
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir = null;
                }
            }
        }
        return mediaStorageDir;

    }


    /**
     * Removes an temp file from the storage
     * @param mCurrentPhotoPath Current photo path.
     */
    public static void removeTempFile(String mCurrentPhotoPath) {
        // A null path is ignored; a missing file or failed delete is not reported, because
        // delete's result is discarded.
        if (mCurrentPhotoPath != null) {
            try {
                File file = new File(mCurrentPhotoPath);
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Notify the call-initializer activity to finish successfully and close this from the stack
     * @param activity
     */
    public static void finishWithResult(Activity activity) {
        // Setting RESULT_OK before finish lets the activity that called startActivityForResult see
        // success in onActivityResult.
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.finish();
    }

    /**
     * Displays the image of the given rss entry.
     * @param context   Context of the current activity
     * @param entry     Current rss {@link com.zenvemex.iyc.model.database.entity.NewsEntry}
     * @param top_image ImageView where the image will be shown
     * @param isImageClicked Flag to indicate if we have to enable the click listener to perform the explode of the image
     * @param progressBar ProgressBar that must be hidden at the end of the image load
     * @param overlayView Overlay of the viewholder
     * @param density     Current density of the display
     * @param imageOverlay Overlay of the image, hidden when there is no image
     */
    public static void showImageFromRss(final Context context,
                                        final NewsEntry entry,
                                        final ImageView top_image,
                                        final float density,
                                        final boolean isImageClicked,
                                        final ProgressBar progressBar,
                                        final View overlayView,
                                        final View imageOverlay) {

        String image_in = entry.getImage(); //GET FIRST THE IMAGE IN.

        top_image.setVisibility(View.VISIBLE);

        // A non-null, valid URL loads through the image loader with a listener. Any other value
        // also fails the else-if test below, because it checks the same value, so it ends in the
        // final branch, which hides the image and its overlays.
        if (entry.getImage() != null && URLUtil.isValidUrl(entry.getImage())) {
            top_image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(entry.getImage(), top_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }

                @Override
                public void onLoadingComplete(String s, final View view, Bitmap bitmap) {
                    // The loaded bitmap's pixel size is kept for the small-image check after the
                    // listener is added.
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();

                    final ViewTreeObserver vto = view.getViewTreeObserver();
                    // The pre-draw listener runs once the view has been measured with the new
                    // bitmap, so getMeasuredHeight reflects the loaded image.
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Limit the image height to 240dp
                            if (view.getMeasuredHeight() > Math.round(240 * density)) {
                                view.getLayoutParams().height = Math.round(240 * density);
                                overlayView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((Activity) context).startActivityForResult(new Intent(context, ImageViewActivity.class).putExtra("url", entry.getImage()), 2124);
                                    }
                                });
                            }

                            try {
                                // Removing itself makes the check run for a single draw pass; if
                                // the observer captured earlier is no longer alive, removal throws
                                // IllegalStateException, which is ignored.
                                vto.removeOnPreDrawListener(this);
                            } catch (IllegalStateException e) {

                            }

                            return true;
                        }

                    });
                    // An image of 20 pixels or less in both dimensions is hidden together with the
                    // progress bar.
                    if (width <= 20 && height <= 20 ) {
                        view.setVisibility(View.GONE);
                        if(progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // With isImageClicked, the overlay opens the full image whatever its height; this
            // listener is set as soon as loading starts, not when it completes.
            if (isImageClicked) {
                overlayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) context).startActivityForResult(new Intent(context, ImageViewActivity.class).putExtra("url", entry.getImage()), 2124);
                    }
                });
            }

        } else if (image_in != null && URLUtil.isValidUrl(image_in)) {
            top_image.setVisibility(View.VISIBLE);

            ImageLoader.getInstance().displayImage(image_in, top_image);
            if (isImageClicked) {
                overlayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String image_in = entry.getImage();
                        ((Activity) context).startActivityForResult(new Intent(context, ImageViewActivity.class).putExtra("url", image_in), 2124);
                    }
                });
            }
        } else {
            //If no image is given, then hide the viewer
            top_image.setVisibility(View.GONE);
            // overlayView and imageOverlay are null-checked in this branch, so callers may pass
            // null for them here.
            if(overlayView != null) {
                overlayView.setVisibility(View.GONE);
            }
            if(imageOverlay != null) {
                imageOverlay.setVisibility(View.GONE);
            }

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Injects a CSVRow object into the given background view.
     *
     * @param csvRow        the object to inject
     * @param background    A view that will be used as a background for the injected data
     * @param activity      Activity that opens the row detail
     */
    public static void renderCSV(final CSVRow csvRow, View background, final Activity activity, TextView txtTitle, TextView txtAddress) {
        // A null row leaves all views unchanged.
        if(csvRow != null) {
            background.setVisibility(View.VISIBLE);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent csv = new Intent(activity, CSVViewActivity.class);
                    // The whole row is passed as the "row" extra for CSVViewActivity.
                    csv.putExtra("row", csvRow);
                    activity.startActivity(csv);
                }
            });

            txtTitle.setText(csvRow.getName());

            // Only the first optional entry is shown, as the address; with no optionals the
            // address view keeps its current text and visibility.
            if(csvRow.getOptionals() != null && csvRow.getOptionals().size() > 0) {
                try {
                    // The element is cast to CSVRowMetadata; any exception, such as one from a
                    // different element type, hides the address view instead.
                    txtAddress.setText(((CSVRowMetadata) csvRow.getOptionals().get(0)).getValue());
                } catch (Exception e) {
                    txtAddress.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Injects a Request object into the given background view.
     *
     * @param request the object to inject
     * @param background A view that will be used as a background for the injected data
     * @param activity Activity that opens the request detail
     */
    public static void renderRequest(final Request request, View background, final Activity activity, ImageView image_left, DisplayImageOptions optionsThumb, final ImageView service_image, TextView txtTitle, ImageView status, TextView txtAddress, TextView commentsCount, TextView flagCount, TextView followCount) {
        // A null request leaves all views unchanged.
        if(request != null) {
            background.setVisibility(View.VISIBLE);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent requestView = new Intent(activity, RequestViewActivity.class);
                    // The detail screen is opened with both the request id and the jurisdiction
                    // id.
                    requestView.putExtra("service_request_id", request.getService_request_id());
                    requestView.putExtra("jurisdiction_id", request.getJurisdiction_id());
                    activity.startActivity(requestView);
                }
            });
            // The thumbnail uses the caller's display options; an absent or invalid media URL
            // shows the no_image_cuad placeholder.
            if (request.getMedia_url() != null && URLUtil.isValidUrl(request.getMedia_url())) {
                ImageLoader.getInstance().displayImage(request.getMedia_url(), image_left, optionsThumb);
            } else {
                image_left.setImageResource(R.drawable.no_image_cuad);
            }

            Service service = request.getService();
            if(service != null)
            {
                // An icon must be a valid URL or contain "data:"; anything else leaves
                // service_image unchanged.
                if (service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {
                    if (service.getService_icon_url().contains("data:")) {
                        // The Base64 payload is everything after the first comma; with no comma,
                        // indexOf returns -1, so the substring starts at 0 and the whole string is
                        // decoded.
                        byte[] decodedString = Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
                        // Decoding goes through convertBytesToBitmap, so a failed decode sets a
                        // null bitmap on the view.
                        Bitmap image_final = convertBytesToBitmap(decodedString);
                        service_image.setImageBitmap(image_final);

                    } else {
                        // loadImage fetches without binding to a view, and the callback sets the
                        // bitmap on service_image whenever the load completes.
                        ImageLoader.getInstance().loadImage(service.getService_icon_url(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                service_image.setImageBitmap(loadedImage);
                            }
                        });
                    }
                }

                // Comment counts show only for social services; with no service, both the icon and
                // the count view keep their previous state.
                if(service.isSocial()) {
                    commentsCount.setVisibility(View.VISIBLE);
                    commentsCount.setText(String.valueOf(request.getComments_count()));
                } else {
                    commentsCount.setVisibility(View.GONE);
                }
            }

            txtTitle.setText(request.getRequest_description());
            // getStatusImage supplies a drawable resource id for the status icon.
            status.setImageResource(request.getStatusImage());
            txtAddress.setText(request.getAddress_string());

            flagCount.setText(String.valueOf(request.getSupporting_count()));
            followCount.setText(String.valueOf(request.getFollowing_count()));
        }
    }


    /**
     * Builds without showing, so the caller calls show(). Not cancelable, so back and outside taps
     * do nothing and only OK closes it.
     */
    public static AlertDialog toastMessageResetPasswordSent(final Context ctx, String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getResources().getString(R.string.login_recover_password_title))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    }

    /**
     * Both listeners come from the caller; AlertDialog closes after either button is clicked. Not
     * cancelable, so a button is the only way out.
     */
    public static AlertDialog selectableToast(Context ctx, String msg, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.ok),positive)
                .setNegativeButton(ctx.getString(R.string.cancel),negative);
        return builder.create();
    }



    /**
     * Generates a dialog given a String message that has an OK button to be dismissed
     * @param ctx activity context to run on ui thread and perform dialog
     * @param msg message to show
     * @return alert dialog
     */
    public static AlertDialog toast(final Context ctx, String msg) {
        // Unlike the reset-password dialog, this one is cancelable and uses the default error
        // title.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.error_title_default))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        return builder.create();
    }


    public static void removeDefaultJurisdiction() {
        // Clears every key in the preference file named by PREFS_LAST_JURISDICTION.
        SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(Utils.PREFS_LAST_JURISDICTION, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        settings.edit().clear().apply();
    }


    /**
     * The picker opens only with more than one jurisdiction; with none or one it does nothing.
     */
    public static void showJurisdictionPicker(View v, final Activity activity, final LoadingDialog loadingDialog) {
        final List<Jurisdiction> jurisdictionList = Jurisdiction.getJurisdictionsList();

        if (jurisdictionList != null && jurisdictionList.size() > 1) {

            LayoutInflater inflater = activity.getLayoutInflater();
            // The adapter gets a list from a second call, while clicks index into
            // jurisdictionList, so both calls must return the same order for positions to match.
            JurisdictionAdapter adapter = new JurisdictionAdapter(activity, Jurisdiction.getJurisdictionsList());

            View view = inflater.inflate(R.layout.custom_view_alert_content, null);
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(activity.getResources().getString(R.string.sidebar_jurisdiction_chooser_title));
            ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismisses through the shared static field, which holds this picker's dialog
                    // unless another picker has replaced it since.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Jurisdiction newJurisdiction = jurisdictionList.get(position);
                    // Choosing the current jurisdiction just closes the picker. A different one,
                    // or the first choice, shows a non-cancelable loading dialog before switching.
                    if (ApplicationController.getCurrentJurisdiction() == null || !newJurisdiction.getJurisdiction_id().equals(ApplicationController.getCurrentJurisdiction().getJurisdiction_id())) {
                        loadingDialog.showWithMessage(activity.getResources().getString(R.string.sidebar_jurisdiction_dialog_wait));
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // The new jurisdiction is stored after the loading dialog is shown; that
                        // dialog is not dismissed here.
                        ApplicationController.setCurrentJurisdiction(newJurisdiction);
                    }
                }
            });
            // Sets the content to full width and a fixed 1000 px height.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1000));
            // The themed Builder constructor exists only from Honeycomb on, so older releases use
            // the default theme.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                dialog = new AlertDialog.Builder(activity).setView(view).create();
            } else {
                dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
            }
            // Copies the window attributes and widens them to full screen; they are applied after
            // show() at the end of the method.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Back closes the picker only when a jurisdiction is already set, so a first
                    // choice cannot be skipped. Returning true consumes every key event, not only
                    // back.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (null != ApplicationController.getCurrentJurisdiction()) {
                            dialog.dismiss();
                        }
                    }
                    return true;
                }
            });
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Languages come from the default data. The current language must be non-null, since its key
     * is compared for each button.
     */
    public static void showLanguagePicker(final Activity activity) {
        final List<GsonLanguage> languages = ApplicationController.getDefaultData().getLanguages();
        // The picker opens only with more than one language.
        if (languages != null && languages.size() > 1) {

            LayoutInflater inflater = activity.getLayoutInflater();

            View view = inflater.inflate(R.layout.custom_view_language, null);
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(activity.getResources().getString(R.string.sidebar_language_chooser_title));
            RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
            for (final GsonLanguage gsonLanguage: languages) {
                RadioButton radioButton = new RadioButton(activity);
                // Each button's id is the language's list index, which the change listener maps
                // back with languages.get. indexOf returns the first equal element, so duplicate
                // entries would share an id.
                radioButton.setId(languages.indexOf(gsonLanguage));
                radioButton.setTextSize(18);
                radioButton.setText(gsonLanguage.getKey());
                radioButton.setTextColor(activity.getResources().getColor(R.color.black));
                // The current language is matched by key and pre-checked.
                if (ApplicationController.getCurrentGsonLanguage().getKey().equals(gsonLanguage.getKey())) {
                    radioButton.setChecked(true);
                }
                radioGroup.addView(radioButton);
            }
            // The listener is attached after the loop, so pre-checking the current language does
            // not fire it.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    GsonLanguage newGsonLanguage = languages.get(checkedId);
                    // Picking the current language again does nothing. A different one is stored,
                    // then the activity finishes and MainActivity starts with changed_language set
                    // to true.
                    if (!newGsonLanguage.getKey().equals(ApplicationController.getCurrentGsonLanguage().getKey())) {
                        ApplicationController.setCurrentGsonLanguage(newGsonLanguage);
                        Intent mainActivityIntent = new Intent(ApplicationController.getApplication(), MainActivity.class);
                        mainActivityIntent.putExtra("changed_language", true);
                        activity.finish();
                        activity.startActivity(mainActivityIntent);
                    }
                }
            });
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1000));
            // Uses the default theme with no version branch and no full-screen window attributes,
            // unlike the jurisdiction picker.
            dialog = new AlertDialog.Builder(activity).setView(view).create();
            dialog.show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Back closes only when a current language exists; every key event is
                    // consumed.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (null != ApplicationController.getCurrentGsonLanguage()) {
                            dialog.dismiss();
                        }
                    }
                    return true;
                }
            });
        }

    }


    /**
     * Generates a dialog given a String message that has an OK button to be dismissed
     * @param ctx activity context to run on ui thread and perform dialog
     * @param msg message to show
     * @return alert dialog
     */
    public static AlertDialog toast(final Context ctx, String msg, final DialogInterface.OnClickListener onClickListener) {
        // Same dialog as the two-argument toast, but the OK button runs the caller's listener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.error_title_default))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.ok), onClickListener);

        return builder.create();
    }

    /**
     * Not cancelable; goTo and back are the caller's listeners for the two buttons.
     */
    public static AlertDialog noFollowingRequests(Context ctx, DialogInterface.OnClickListener goTo,DialogInterface.OnClickListener back) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.error_request_following_empty))
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.go_to_request_list),
                        goTo)
                .setNegativeButton(ctx.getString(R.string.back),
                        back);
        return builder.create();
    }

    public static  AlertDialog noUserRequests(Context ctx, DialogInterface.OnClickListener goTo,DialogInterface.OnClickListener back) {
        // More than one jurisdiction selects the message about the current jurisdiction; otherwise
        // the general empty message is used. Both dialogs have the same buttons and are not
        // cancelable.
        if (Jurisdiction.getCount() > 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(ctx.getString(R.string.error_user_request_empty_current_jurisdiction))
                    .setCancelable(false)
                    .setPositiveButton(ctx.getString(R.string.start_add_request_button),
                            goTo)
                    .setNegativeButton(ctx.getString(R.string.back),
                            back);
            return builder.create();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(ctx.getString(R.string.error_user_request_empty))
                    .setCancelable(false)
                    .setPositiveButton(ctx.getString(R.string.start_add_request_button),
                            goTo)
                    .setNegativeButton(ctx.getString(R.string.back),
                            back);
            return builder.create();
        }
    }

    /**
     * A blocking HTTP fetch. On the main thread Android throws NetworkOnMainThreadException, which
     * is not an IOException and is not caught here.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode.
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            // A malformed URL throws MalformedURLException, an IOException subclass, so it also
            // ends here with null.
            return null;
        }
    }

    public static String getImageUri(Bitmap inImage, String imageTitle) {
        Context inContext = ApplicationController.getApplication().getApplicationContext();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap in the media store under the given title and returns its
        // content URI as a string, which is then resolved to a file path.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, imageTitle, null);
        return convertMediaUriToPath(Uri.parse(path), inContext);
    }


    /**
     * Converts a Uri to a path string
     * @param uri
     * @param ctx Context
     * @return the stored path
     */
    private static String convertMediaUriToPath(Uri uri, Context ctx) {
        // Only the DATA column, which holds the file path, is requested.
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = ctx.getContentResolver().query(uri, proj,  null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Reads the first row, so the URI must match a row for getString to return a path.
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        // The cursor is opened here and closed right after the read.
        cursor.close();
        return path;
    }


    /**
     * Set the app pref language
     * @param ctx
     */
    public static void setPreferenceLanguage(Context ctx) {
        Resources res = ctx.getResources();
        GsonLanguage currentLanguage = ApplicationController.getCurrentGsonLanguage();

        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        // The current language's value is used as the locale's language code; the current language
        // must be non-null.
        conf.locale = new Locale(currentLanguage.getValue());
        // Later resource lookups through res use the new locale.
        res.updateConfiguration(conf, dm);
    }

    /**
     * Get the toolbar height
     * @param activity
     * @return
     */
    public static int getActionBarSize(Activity activity) {
        TypedValue tv = new TypedValue();
        int[] attribute = new int[] { R.attr.actionBarSize };
        TypedArray array = activity.obtainStyledAttributes(tv.data, attribute);
        // The second argument is the default, so -1 means the attribute did not resolve to a
        // dimension.
        int toolbarSize = array.getDimensionPixelSize(0, -1);
        // recycle returns the array to the framework, so it must not be used afterwards.
        array.recycle();
        return toolbarSize;
    }


    /**
     * set title and font
     * @param context
     * @param newTitle
     */
    public static void setToolbarTitleAndFontColor(Activity context, String newTitle) {
        Toolbar toolbar = (Toolbar) context.findViewById(R.id.toolbar_actionbar);
        // Activities without this toolbar are left untouched; the cast at the end requires an
        // AppCompatActivity.
        if (toolbar != null) {
            // Custom design takes colors and the logo from the current jurisdiction; without one,
            // only the navigation arrow is set.
            if (ApplicationController.getDefaultData().isCustom_design()) {
                Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
                if (currentJurisdiction != null) {
                    String colorHeaderBackground = currentJurisdiction.getHeader_color_background();
                    if (!TextUtils.isEmpty(colorHeaderBackground)) {
                        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                        // IllegalArgumentException on any other text, which is not caught here.
                        toolbar.setBackgroundColor(Color.parseColor(colorHeaderBackground));
                    }
                    String colorHeaderText = currentJurisdiction.getHeader_color_text();
                    if (!TextUtils.isEmpty(colorHeaderText)) {
                        toolbar.setTitleTextColor(Color.parseColor(colorHeaderText));
                    }
                    String headerIcon = currentJurisdiction.getHeader_icon();
                    // The header logo loads only for a non-empty, valid URL.
                    if(!TextUtils.isEmpty(headerIcon) && URLUtil.isValidUrl(headerIcon)) {
                        ImageLoader.getInstance().displayImage(currentJurisdiction.getHeader_icon(), (ImageView) toolbar.findViewById(R.id.headerLogoImageView));
                    }
                }
                Drawable upArrow =
                    context.getResources().getDrawable(R.drawable.white_navigation_arrow);
                // MainActivity gets no up arrow; other screens get the white arrow.
                if(upArrow != null && !(context instanceof MainActivity)) {
                    toolbar.setNavigationIcon(upArrow);
                }
            } else {
                // Standard design hides the header logo. Other screens get the black arrow and a
                // dark grey title, while MainActivity gets a black title and no arrow.
                toolbar.findViewById(R.id.headerLogoImageView).setVisibility(View.GONE);
                Drawable upArrow =
                    ContextCompat.getDrawable(context, R.drawable.black_navigation_icon);
                if(!(context instanceof MainActivity)) {
                    ((TextView)toolbar.findViewById(R.id.toolBarTitleTextView)).setTextColor(context.getResources().getColor(R.color.grey_dark));
                    if(upArrow != null) {
                        toolbar.setNavigationIcon(upArrow);
                    }

                }else{
                    ((TextView)toolbar.findViewById(R.id.toolBarTitleTextView)).setTextColor(context.getResources().getColor(R.color.black));
                }
            }
            ((TextView)toolbar.findViewById(R.id.toolBarTitleTextView)).setText(newTitle);
            ((AppCompatActivity)context).setSupportActionBar(toolbar);
        }
    }

    public static void setUpSwipeRefreshLayout(SwipeRefreshLayout pullToRefreshLayout, SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        pullToRefreshLayout.setOnRefreshListener(onRefreshListener);
        // The refresh spinner cycles through these four colors.
        pullToRefreshLayout.setColorSchemeResources(
            R.color.holo_blue_bright,
            R.color.holo_green_light,
            R.color.holo_orange_light,
            R.color.holo_red_light);
    }

    public static void colorFilter(MenuItem menuItem, Context context) {
        // MULTIPLY with white leaves the icon's colors as they are, while black turns its opaque
        // pixels black; the menu item must have an icon.
        if (ApplicationController.getDefaultData().isCustom_design()) {
            menuItem.getIcon().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
            menuItem.getIcon().setColorFilter(context.getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        }
    }

    public static void showPermissionDialog(Activity ctx, List<String> permissions) {

        List<String> permissionsToAsk = new ArrayList<>();
        for (int i = 0; i < permissions.size();i++) {
            // Collects only the permissions not yet granted.
            int permission = ContextCompat.checkSelfPermission(ctx, permissions.get(i));
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permissionsToAsk.add(permissions.get(i));
            }
        }

        // When all are granted, no request is made and no callback arrives.
        if (permissionsToAsk.size() > 0) {
            // The result reaches the activity's onRequestPermissionsResult with
            // REQUEST_CODE_PERMISSIONS.
            ActivityCompat.requestPermissions(ctx, permissionsToAsk.toArray(new String[permissionsToAsk.size()]), REQUEST_CODE_PERMISSIONS);
        }
    }
    public static boolean isLocationPermissionEnabled(Context context) {

        // Either fine or coarse location is enough; a null context returns false.
        if (context != null && (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        return false;
    }

    public static void showNotRegisteredUserDialog(final Activity ctx, String message) {
        // OK opens LoginActivity for a result under code 2403 with the activity_for_result flag;
        // Cancel only closes. The dialog is not cancelable, as built by selectableToast.
        selectableToast(ctx,message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent login = new Intent(ctx, LoginActivity.class);
                login.putExtra("activity_for_result", true);
                ctx.startActivityForResult(login, 2403);
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
