/*
 * Wraps a GestureDetector that calls back into this same object. The activity passes each
 * MotionEvent to onTouchEvent, the detector reports flings and double taps here, and the ones that
 * pass the checks go on to the SimpleGestureListener given to the constructor.
 */
package com.zenvemex.iyc.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches an activity hands on into swipes (1 up, 2 down, 3 left, 4 right) and double
 * taps. A swipe counts when its distance lies between the minimum and maximum and its velocity
 * reaches the minimum.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    private final GestureDetector detector;
    private final SimpleGestureListener listener;
    /**
     * Distances are in pixels and velocity is in pixels per second. The setters can change these
     * at any time, and the next fling uses the new values.
     */
    private int swipeMinDistance = 100;
    private int swipeMaxDistance = 350;
    private int swipeMinVelocity = 100;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        this.detector = new GestureDetector(context, this);
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void setSwipeMinVelocity(int value) {
        swipeMinVelocity = value;
    }

    public void setSwipeMinDistance(int value) {
        swipeMinDistance = value;
    }

    public void setSwipeMaxDistance(int value) {
        swipeMaxDistance = value;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A null start or end event leaves the fling unhandled.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = Math.abs(e1.getX() - e2.getX());
        float dy = Math.abs(e1.getY() - e2.getY());
        // The larger movement picks the axis, and a tie goes horizontal. Example: dx 200, dy 50
        // and velocityX 300 fall within 100 to 350 and reach 100, and a finger moving left gives
        // SWIPE_LEFT. A dx of 400 is rejected as too long.
        if (dx >= dy) {
            if (dx < swipeMinDistance || dx > swipeMaxDistance || Math.abs(velocityX) < swipeMinVelocity) {
                return false;
            }
            listener.onSwipe(e1.getX() > e2.getX() ? SWIPE_LEFT : SWIPE_RIGHT);
        } else {
            if (dy < swipeMinDistance || dy > swipeMaxDistance || Math.abs(velocityY) < swipeMinVelocity) {
                return false;
            }
            listener.onSwipe(e1.getY() > e2.getY() ? SWIPE_UP : SWIPE_DOWN);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        // Every double tap is passed on and reported as handled.
        return true;
    }

    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }
}
