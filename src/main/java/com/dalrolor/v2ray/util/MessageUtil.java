package com.dalrolor.v2ray.util;

import android.content.Context;
import android.content.Intent;

/**
 * Messages from the screens to the running V2RayVpnService: a broadcast limited to this app.
 */
public class MessageUtil {
    public static final String ACTION_SERVICE = "com.dalrolor.action.service";
    public static final String ACTION_ACTIVITY = "com.dalrolor.action.activity";
    /** Asks the service for its state: it answers 11 while running. */
    public static final int MSG_REGISTER_CLIENT = 1;
    /** Asks the service to stop: it answers 41 once stopped. */
    public static final int MSG_STOP = 4;

    public static void sendMsg2Service(Context context, int what, String content) {
        sendMsg(context, ACTION_SERVICE, what, content);
    }

    public static void sendMsg2UI(Context context, int what, String content) {
        sendMsg(context, ACTION_ACTIVITY, what, content);
    }

    private static void sendMsg(Context context, String action, int what, String content) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("key", what);
        intent.putExtra("content", content);
        context.sendBroadcast(intent);
    }
}
