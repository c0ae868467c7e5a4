/*
 * Application class whose one method hands callers a DPreference over the package's default
 * preferences.
 */
package com.dalrolor.application;

import android.app.Application;

import com.dalrolor.v2ray.extension.DPreference;
import com.dalrolor.v2ray.extension._ExtKt;

public class MyApplication extends Application {

    public DPreference getDefaultPreference() {
        return _ExtKt.getDefaultDPreference(this);
    }
}
