/*
 * Shows a full-window overlay with a spinning progress bar, a wait text, a message, cancel and
 * retry buttons and an X image. It works in two modes. showWithMessage hides the buttons, drops
 * the listener and keeps the spinner turning. showErrorWithMessage shows the buttons, sets the
 * listener that they call, stops the spinner and turns the message red. The accent colour comes
 * from the current jurisdiction's color_button string, with a different fallback in each place
 * that reads it.
 */
package com.zenvemex.iyc.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;

public class LoadingDialog extends Dialog {
    /**
     * Updated only in resumeAnimation, so the constructor's tint is not recorded. The first
     * resumeAnimation re-tints unless the jurisdiction colour is white.
     */
    private int mCurrentColor = Color.WHITE;
    /**
     * Null in loading mode, so cancel and retry clicks do nothing until showErrorWithMessage sets
     * a listener.
     */
    private OnActionListener mActionListener;
    private ProgressBar CustomProgressBarLoading;
    private TextView waitTextView;
    private TextView messageTextView;
    private Button cancelButton;
    private Button retryButton;
    private ImageView loadingDialogXImageView;

    public LoadingDialog(Context context) {
        super(context);

        // requestWindowFeature has to come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.custom_progress_layout);
        // Set the layout and size of the window
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        Window window = this.getWindow();

        // Set the width & height
        params.copyFrom(window.getAttributes());
        params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        // This 1024-pixel height lasts only until the first show call, because resumeLoading sets
        // the window to MATCH_PARENT both ways.
        params.height = 1024;

        // Here we set dialog to be semi-transparent, so we can still see our app working.
        window.setAttributes(params);
        // With no current jurisdiction, this translucent background is replaced by opaque black
        // below.
        getWindow().setBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(R.color.transparent_black)));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Back presses do not close the dialog, so it leaves only through dismiss or a listener
        // reacting to a button.
        this.setCancelable(false);

        // Semi-transparent white fallback. A color_button string that Color.parseColor cannot read
        // throws IllegalArgumentException here and in every other place that parses it.
        int color = Color.parseColor("#65FFFFFF");

        if (ApplicationController.getCurrentJurisdiction() != null) {
            String colorButton = ApplicationController.getCurrentJurisdiction().getColor_button();
            if (colorButton != null) {
                color = Color.parseColor(colorButton);
            }
        } else {
            setBackgroundColor(Color.parseColor("#000000"));
        }

        this.cancelButton = (Button) findViewById(R.id.cancelButton);
        // The click reads mActionListener at click time, so the listener that the latest
        // showErrorWithMessage set is the one called.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onCancel();
                }
            }
        });
        // The touch listener returns false, so this click listener still fires after the press
        // highlight.
        this.cancelButton.setOnTouchListener(buttonOnTouchListener());
        this.retryButton = (Button) findViewById(R.id.retryButton);
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onRetry();
                }
            }
        });
        this.retryButton.setOnTouchListener(buttonOnTouchListener());

        this.waitTextView = (TextView) findViewById(R.id.waitTextView);
        this.waitTextView.setText(context.getString(R.string.wait));

        this.messageTextView = (TextView) findViewById(R.id.messageTextView);
        this.messageTextView.setTextColor(color);

        this.CustomProgressBarLoading = (ProgressBar) findViewById(R.id.CustomProgressBarLoading);
        this.loadingDialogXImageView = (ImageView) findViewById(R.id.loadingDialogXImageView);

        // Has to run after all findViewById calls, because it tints the progress bar, both buttons
        // and the X image.
        setJurisdictionColor(color);

        this.CustomProgressBarLoading.startAnimation(getRotateAnimation());
    }

    public void setRetryButtonText(String retryText) {
        this.retryButton.setText(retryText);
    }

    public void setCancelButtonText(String cancelText) {
        this.cancelButton.setText(cancelText);
    }

    /**
     * Makes the wait text visible again even if an error call hid it.
     */
    public void setWaitTextViewText(String waitText) {
        this.waitTextView.setVisibility(View.VISIBLE);
        this.waitTextView.setText(waitText);
    }

    public void showWithMessage(String message) {

        // Switches the window from the constructor's fixed height to full screen.
        this.resumeLoading(false);

        // Clearing the listener keeps a stale error handler from firing while loading.
        this.mActionListener = null;
        this.retryButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setVisibility(View.INVISIBLE);
        this.loadingDialogXImageView.setVisibility(View.INVISIBLE);
        this.waitTextView.setTextColor(Color.parseColor("#ffffffff"));

        this.messageTextView.setText(message);
        this.messageTextView.setTextColor(Color.parseColor("#ffffffff"));

        // showErrorWithMessage clears the animation, so the spinner restarts here only after an
        // error, not on repeated loading calls.
        if (this.CustomProgressBarLoading.getAnimation() == null) {
            this.resumeAnimation();
        }

        this.show();
    }

    public void showErrorWithMessage(String messageError, boolean isWaitTextVisible,
                                     OnActionListener actionListener) {

        this.resumeLoading(true);

        // Replaces any previous listener, and may set null, which leaves both buttons doing
        // nothing.
        this.mActionListener = actionListener;

        if (this.retryButton.getVisibility() == View.INVISIBLE) {
            this.retryButton.setVisibility(View.VISIBLE);
        }

        if (this.cancelButton.getVisibility() == View.INVISIBLE) {
            this.cancelButton.setVisibility(View.VISIBLE);
        }

        if (this.loadingDialogXImageView.getVisibility() == View.INVISIBLE) {
            this.loadingDialogXImageView.setVisibility(View.VISIBLE);
        }
        // With no jurisdiction, only retry is offered.
        if (ApplicationController.getCurrentJurisdiction() == null) {
            this.cancelButton.setVisibility(View.INVISIBLE);
        }
        // The flag hides the wait text, or brings it back if an earlier error call hid it.
        if (!isWaitTextVisible) {
            this.waitTextView.setVisibility(View.INVISIBLE);
        } else if (this.waitTextView.getVisibility() == View.INVISIBLE) {
            this.waitTextView.setVisibility(View.VISIBLE);
        }

        this.messageTextView.setText(messageError);
        this.messageTextView.setTextColor(Color.parseColor("#ffff4444"));

        // Red is the fallback here, unlike the white and blue used elsewhere, so error buttons
        // turn red when no jurisdiction colour is set.
        int color = Color.parseColor("#ffff4444");

        if (ApplicationController.getCurrentJurisdiction() != null) {
            String colorButton = ApplicationController.getCurrentJurisdiction().getColor_button();
            if (colorButton != null) {
                color = Color.parseColor(colorButton);
            }
        }

        setJurisdictionColor(color);

        // Stops the spin but leaves the progress bar visible and still.
        this.CustomProgressBarLoading.clearAnimation();

        this.show();
    }

    /**
     * Both branches set the same full-window size, so the result does not depend on
     * isShowingError. setCancelable(false) is applied again on every show.
     */
    private void resumeLoading(boolean isShowingError) {
        // Set the layout and size of the window
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        Window window = this.getWindow();

        if (!isShowingError) {
            // Set the width & height
            params.copyFrom(window.getAttributes());
            params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(params);
        } else {
            // Set the width & height
            params.copyFrom(window.getAttributes());
            params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(params);
        }

        this.setCancelable(false);
    }

    /**
     * Also makes the wait text visible. The blue fallback applies when there is no jurisdiction or
     * no color_button.
     */
    public void resumeAnimation() {
        this.waitTextView.setVisibility(View.VISIBLE);

        int color = Color.parseColor("#ff0099cc");

        if (ApplicationController.getCurrentJurisdiction() != null) {
            String colorButton = ApplicationController.getCurrentJurisdiction().getColor_button();
            if (colorButton != null) {
                color = Color.parseColor(colorButton);
            }
        }

        // Example: mCurrentColor is white and the jurisdiction colour parses to orange, so the
        // tint is applied and orange is recorded. The next call with orange skips the tint.
        if (this.mCurrentColor != color) {
            this.mCurrentColor = color;

            setJurisdictionColor(this.mCurrentColor);
        }

        this.CustomProgressBarLoading.startAnimation(getRotateAnimation());
    }

    private void setJurisdictionColor(int color) {
        // SRC_IN keeps the drawable's shape and alpha and replaces its colour.
        this.CustomProgressBarLoading.getProgressDrawable().setColorFilter(
                color, PorterDuff.Mode.SRC_IN);

        // Button backgrounds are cast to GradientDrawable, so the layout's button shapes must be
        // of that kind. The stroke is 5 pixels in the accent colour.
        GradientDrawable cancelDrawable = (GradientDrawable) this.cancelButton.getBackground();
        cancelDrawable.setStroke(5, color);

        GradientDrawable retryDrawable = (GradientDrawable) this.retryButton.getBackground();
        retryDrawable.setStroke(5, color);

        this.loadingDialogXImageView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setBackgroundColor(int color) {
        this.getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }


    /**
     * One full turn per 1000 ms about the view's centre, repeated without end until
     * clearAnimation.
     */
    private RotateAnimation getRotateAnimation() {
        // float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
        //        int pivotYType, float pivotYValue
        RotateAnimation anim = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000); // Use 0 ms to rotate instantly
        anim.setInterpolator(new CustomInterpolator());
        anim.setRepeatCount(Animation.INFINITE);

        return anim;
    }

    /**
     * The jurisdiction colour is read on every touch, so a change of jurisdiction shows on the
     * next press without rebuilding the listener.
     */
    private static View.OnTouchListener buttonOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int color = Color.parseColor("#65FFFFFF");

                if (ApplicationController.getCurrentJurisdiction() != null) {
                    String colorButton = ApplicationController.getCurrentJurisdiction().getColor_button();
                    if (colorButton != null) {
                        color = Color.parseColor(colorButton);
                    }
                }

                switch (event.getAction()) {
                    // The pressed look fills the button with the accent colour and switches the
                    // text to black. Release and cancel restore a transparent fill and white text.
                    case MotionEvent.ACTION_DOWN: {
                        GradientDrawable buttonDrawable = (GradientDrawable) v.getBackground();
                        buttonDrawable.setColor(color);
                        ((Button) v).setTextColor(Color.BLACK);
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        // rect is in parent coordinates, while event x and y are relative to the
                        // view, so the view's left and top are added. Example: left 100, right
                        // 300, x 250 gives 350, which lies outside, so the highlight is removed
                        // while the finger is off the button.
                        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            GradientDrawable buttonDrawable = (GradientDrawable) v.getBackground();
                            buttonDrawable.setColor(Color.TRANSPARENT);
                            ((Button) v).setTextColor(Color.WHITE);
                        } else {
                            GradientDrawable buttonDrawable = (GradientDrawable) v.getBackground();
                            buttonDrawable.setColor(color);
                            ((Button) v).setTextColor(Color.BLACK);
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        GradientDrawable buttonDrawable = (GradientDrawable) v.getBackground();
                        buttonDrawable.setColor(Color.TRANSPARENT);
                        ((Button) v).setTextColor(Color.WHITE);
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL: {
                        GradientDrawable buttonDrawable = (GradientDrawable) v.getBackground();
                        buttonDrawable.setColor(Color.TRANSPARENT);
                        ((Button) v).setTextColor(Color.WHITE);
                    }
                    break;

                    default:
                        return false;
                }

                // Every handled action returns false, so the button's own press and click handling
                // still runs.
                return false;
            }
        };
    }

    public interface OnActionListener {
        void onCancel();

        void onRetry();
    }
}
