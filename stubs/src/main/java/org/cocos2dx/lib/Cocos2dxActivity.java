/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not here): no native library and no
 * renderer. It keeps the running instance and shows the view that onCreateView() builds.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";
    private static Cocos2dxActivity sContext = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;

    public static Cocos2dxActivity getActivityInst() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate " + getClass().getName());
        sContext = this;
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause " + getClass().getName());
    }
}
