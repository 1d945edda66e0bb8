/*
 * Keeps one SDK manager. On init it stores the context and GL view, picks a unit class named by
 * the app's configuration, creates it by reflection and initializes it. Native callbacks are
 * queued on the GL thread through the stored view, and run on the calling thread when no view is
 * set. init must run before getSDKUnit returns a unit.
 */
package com.ly.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ly.sdk.jni.LYSDKJavaCallCC;
import com.ly.sdk.unit.LYSDKUnit;
import com.ly.sdk.util.LYSDKUtil;

import java.lang.reflect.Constructor;

/**
 * Sets up and holds the SDK unit and dispatches callbacks to the GL or UI thread.
 */
public class LYSDKManager {
    private final String TAG = "LYSDKManager";
    private LYSDKUnit _SDKUnit = null;


    private static LYSDKManager singleton = null;

    public static LYSDKManager getInstance() {
        if(singleton == null){
            singleton = new LYSDKManager();
        }
        return singleton;
    }

    private LYSDKManager() {

    }


    /**
     * Initializes the SDK unit named by the app's configuration.
     */
    public void init(Context context,GLSurfaceView view) {
        LYSDKUtil.initDebugMode(context);
        LYSDKUtil.log(TAG, "LYSDKManager::initSDK");
        // The context must be stored first, because initSDKUnit passes sContext to the unit's
        // constructor.
        setContext(context);
        setGLSurfaceView(view);
        // Only the simple class name comes from configuration; for example, a configured name X
        // resolves to com.ly.sdk.unit.X.
        String className = "com.ly.sdk.unit." + LYSDKUtil.parseSDKClassname(getContext());
        _SDKUnit = (LYSDKUnit) initSDKUnit(className);
        _SDKUnit.doInit(context,"");
    }

    /**
     * Loads the SDK unit class by name and creates it with the stored context.
     *
     * @return the new instance, or null if it could not be created
     */
    protected Object initSDKUnit(String className) {
        LYSDKUtil.log(TAG, "initPlugin: " + className);
        Class<?> unitClass = null;
        try {
            unitClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Object result = null;
        Constructor<?> unitConstructor = null;
        try {
            // Only a constructor taking exactly one Context is used; failing to find or invoke it,
            // including an exception thrown inside the constructor, yields null.
            unitConstructor = unitClass.getDeclaredConstructor(Context.class);
            result = unitConstructor.newInstance(sContext);

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return result;
    }


    private Context sContext = null;

    public void setContext(Context context) {
        sContext = context;
    }

    public Context getContext() {
        return sContext;
    }





    protected GLSurfaceView sGLSurfaceView = null;

    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
        LYSDKUtil.log(TAG, "setGLSurfaceView");
        sGLSurfaceView = glSurfaceView;
    }


    public LYSDKUnit getSDKUnit(){
        return  _SDKUnit;
    }

    public void runOnGLThread(Runnable r) {
        if (sGLSurfaceView != null) {
            sGLSurfaceView.queueEvent(r);
        } else {
            LYSDKUtil.log(TAG, "runOnGLThread call back invoked on main thread");
            r.run();
        }
    }
    public void runOnUiThread(Runnable r) {
        // The stored context is cast to Activity, so it must be an Activity whenever it is
        // non-null; with no context the runnable runs on the calling thread.
        if (this.getContext() != null) {
            ((Activity)this.getContext()).runOnUiThread(r);
        } else {
            LYSDKUtil.log(TAG, "runOnGLThread call back invoked on main thread");
            r.run();
        }
    }


    /**
     * The arguments are captured as finals so the runnable can carry them to the GL thread, where
     * they are passed on to the native side unchanged.
     */
    public void nativeCallback(final String method, final boolean success, final int code, final String msg) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LYSDKJavaCallCC.nativeCallback(method, success, code, msg);
            }
        });
    }
}
