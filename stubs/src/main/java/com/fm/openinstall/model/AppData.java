/*
 * Stand-in for the OpenInstall SDK's link data (a service not rebuilt here).
 */
package com.fm.openinstall.model;

public class AppData {
    private final String data;

    public AppData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
