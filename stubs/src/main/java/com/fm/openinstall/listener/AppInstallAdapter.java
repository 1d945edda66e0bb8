/*
 * Stand-in for the OpenInstall SDK's install listener (a service not rebuilt here).
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppInstallAdapter {
    public abstract void onInstall(AppData appData);
}
