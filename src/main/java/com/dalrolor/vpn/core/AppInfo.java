/*
 * Holds one installed app's package name, label and icon as plain mutable fields with getters and
 * setters. AppProxyManager keeps lists of these, and its switched-off entries carry only the
 * package name.
 */
package com.dalrolor.vpn.core;

import android.graphics.drawable.Drawable;

/**
 * One installed app: package name, visible label and icon.
 */
public class AppInfo {
    private String pkgName;
    private String appLabel;
    private Drawable appIcon;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
