/*
 * Shows a splash image for the current jurisdiction, then moves on to MainActivity. onCreate
 * either skips the image, when there is no jurisdiction or its loading-image URL is not valid, or
 * hands the URL to the shared ImageLoader. Each end state of that load (failed, complete or
 * cancelled) calls launchMainActivity. That method waits three seconds and then starts
 * MainActivity and finishes this activity, so the splash stays up for three seconds after the
 * image outcome, or after onCreate when there is no image.
 */
package com.zenvemex.iyc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;

public class LaunchScreenActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);

        ImageView splashScreenImageView = (ImageView) findViewById(R.id.splashScreenImageView);

        //If there is no jurisdiction or no valid loading image go to main
        if (ApplicationController.getCurrentJurisdiction() == null

                || !URLUtil.isValidUrl(ApplicationController.getCurrentJurisdiction().getLoading_image())) {

            launchMainActivity();
        } else {//Otherwise we load the jurisdiction's loading image
            // Caching is off on disk and in memory, so the image is fetched again on every launch.
            // logo_d shows while the image loads and also when it fails. RGB_565 stores 2 bytes
            // per pixel instead of 4.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(false)
                    .cacheInMemory(false)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnLoading(R.drawable.logo_d)
                    .showImageOnFail(R.drawable.logo_d)
                    .considerExifParams(false)
                    .resetViewBeforeLoading(true)
                    .displayer(new FadeInBitmapDisplayer(400, true, false, false)).build();

            // The three overridden callbacks are the load's end states, and each one leads to
            // MainActivity. Because of this, the splash cannot hang on a slow or broken URL beyond
            // the loader's own outcome.
            ImageLoader.getInstance().displayImage(ApplicationController.getCurrentJurisdiction().getLoading_image(), splashScreenImageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    launchMainActivity();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    launchMainActivity();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    launchMainActivity();
                }
            });
        }


    }

    private void launchMainActivity() {

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread here because onCreate runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Go to the Main Activity
                Intent mainActivityIntent = new Intent(LaunchScreenActivity.this, MainActivity.class);
                startActivity(mainActivityIntent);
                // finish removes the splash from the back stack, so pressing back in MainActivity
                // does not return to it.
                finish();
            }
        }, 3000);
    }

}
