/*
 * Stand-in for the cocos2d-x engine's GL view (the engine is not here): no renderer and no GL
 * thread, so an event queued for the GL thread runs at once on the caller's thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static final String TAG = "Cocos2dxGLSurfaceView";
    private boolean mMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable r) {
        Log.d(TAG, "queueEvent");
        r.run();
    }

    public void setMultipleTouchEnabled(boolean value) {
        Log.d(TAG, "setMultipleTouchEnabled " + value);
        mMultipleTouchEnabled = value;
    }

    public boolean isMultipleTouchEnabled() {
        return mMultipleTouchEnabled;
    }
}
