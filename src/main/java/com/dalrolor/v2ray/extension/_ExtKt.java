package com.dalrolor.v2ray.extension;

import android.content.Context;

public final class _ExtKt {
    private _ExtKt() {
    }

    /**
     * The app's default preferences ("<package>_preferences"), one file for every caller.
     */
    public static DPreference getDefaultDPreference(Context context) {
        return new DPreference(context.getApplicationContext(), context.getPackageName() + "_preferences");
    }
}
