/*
 * Stand-in for the Umeng share board (a service not rebuilt here). No WeChat or QQ client is
 * here, so open() reports onStart for the first platform of the display list, then onError.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Arrays;

public class ShareAction {
    private static final String TAG = "ShareAction";
    private UMShareListener listener = null;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private Object media = null;

    public ShareAction(Activity activity) {
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction withMedia(Object media) {
        this.media = media;
        return this;
    }

    public void open() {
        Log.d(TAG, "open " + Arrays.toString(displayList) + " " + media);
        if (displayList.length == 0 || listener == null) {
            return;
        }
        SHARE_MEDIA platform = displayList[0];
        listener.onStart(platform);
        listener.onError(platform, new IllegalStateException("no " + platform + " client installed"));
    }
}
