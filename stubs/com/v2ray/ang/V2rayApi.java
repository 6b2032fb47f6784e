/*
 * Stand-in for the V2Ray VPN engine, a device-level engine that is not rebuilt here. It keeps whether the
 * engine runs and reports its state in an app-private broadcast with the int extra "key":
 * 31 when started, 41 when stopped, and to a new registration 11 while it runs, 12 while it does not.
 */
package com.v2ray.ang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class V2rayApi {
    private static final String ACTION = "com.v2ray.ang.ENGINE_STATE";
    private static volatile boolean running = false;

    public static void start(Context context) {
        running = true;
        send(context, 31);
    }

    public static void stop(Context context) {
        running = false;
        send(context, 41);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        send(context, running ? 11 : 12);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    private static void send(Context context, int key) {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtra("key", key));
    }
}
