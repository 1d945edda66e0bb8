/*
 * Stand-in for the Umeng share SDK's image media (a service not rebuilt here): keeps its address.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "UMImage " + url;
    }
}
