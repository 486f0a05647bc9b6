/*
 * A lazily created single instance forwards device status events to Dart on the
 * com.ralretia.connect/status event channel. attach stores the activity, and the stream handler
 * stores the sink. notifyStatus then builds a map and posts it to the UI thread, and drops the
 * event when either one is missing.
 */
package com.ralretia;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 单例，构造方法私有
 */
public class ConnectStatusNotifier {

    private static ConnectStatusNotifier instance;

    private EventChannel.EventSink eventSink;

    private Activity activity;

    public static ConnectStatusNotifier getInstance() {
        // Created on the first call. The second check inside the lock stops a thread that waited
        // on the lock from creating another instance.
        if (instance == null) {
            synchronized (ConnectStatusNotifier.class) {
                if (instance == null) {
                    instance = new ConnectStatusNotifier();
                }
            }
        }
        return instance;
    }

    private ConnectStatusNotifier() {

    }

    public void attach(Activity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        EventChannel channel = new EventChannel(flutterEngine.getDartExecutor(), "com.ralretia.connect/status");
        channel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                eventSink = sink;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });

    }

    /**
     * Every value is sent as a string. For example, notifyStatus("S1", mac, 1, -1) gives type "1",
     * status "-1", serialNo "S1" and the mac under host.
     */
    public void notifyStatus(String serialNo,String mac, int type, int status) {
        if (activity != null && eventSink != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> data = new HashMap<>();
                    data.put("type", String.valueOf(type));
                    data.put("host", mac);
                    data.put("serialNo", serialNo);
                    data.put("status", String.valueOf(status));
                    // Dart may have cancelled the stream since the notice was queued.
                    if (eventSink != null) {
                        eventSink.success(data);
                    }
                }
            });
        }
    }

}
