/*
 * Runs a dedicated looper thread that receives Choreographer vsync callbacks and hands each frame
 * to native code identified by an int handle. run starts the loop and calls nativeDoStart once,
 * and each doFrame passes the seconds elapsed since the previous frame. invalidate stops the loop
 * and sets the handle to 0, which blocks further native calls.
 */
package com.drarovex.displaylinksource;

import android.os.Build;
import android.os.Looper;
import android.view.Choreographer;

public class DisplayLinkSource extends Thread implements Choreographer.FrameCallback {
    private Choreographer mChoreographer = null;
    private double mLastFrameTime = 0.;
    private Looper mLooper = null;
    private volatile boolean mInvalidated = false;
    private int mObject;

    public DisplayLinkSource(int object) {
        super();
        mObject = object;
    }

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public void run() {
        if (mInvalidated) {
            return;
        }
        Thread.currentThread().setName("VSyncPump");
        // Choreographer.getInstance needs a Looper on the calling thread, so prepare must come
        // first.
        Looper.prepare();
        mChoreographer = Choreographer.getInstance();
        mChoreographer.postFrameCallback(this);
        mLastFrameTime = System.nanoTime() * 0.000000001;
        mLooper = Looper.myLooper();
        if (mObject != 0) {
            nativeDoStart(mObject);
        }
        Looper.loop();
        mLooper = null;
    }

    public void invalidate() {
        if (mLooper != null) {
            mLooper.quit();
        }
        mInvalidated = true;
        mObject = 0;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Frame times share System.nanoTime's timebase, so the first delta is measured from when
        // run posted the callback. Frames at 1.000 s and 1.0167 s give a delta of 0.0167 s.
        double now = frameTimeNanos * 0.000000001;
        double delta = now - mLastFrameTime;
        mLastFrameTime = now;
        if (mObject != 0) {
            nativeDoFrame(mObject, delta);
        }
        // Each frame callback runs once, so it must be re-posted every frame until invalidated.
        // invalidate may run before mLooper is stored, so the loop also ends here.
        if (mInvalidated) {
            mLooper.quit();
        } else {
            mChoreographer.postFrameCallback(this);
        }
    }

    private native void nativeDoStart(int object);
    private native void nativeDoFrame(int object, double delta);
}
