/*
 * Keeps a static reference to the running application, set in onCreate, where it also makes two
 * library setup calls with the application context before any activity is created.
 */
package com.ralretia;

import io.flutter.app.FlutterApplication;

/**
 * 1 重写APP启动方法
 *
 */
public class EvseApplication extends FlutterApplication {

    private static EvseApplication instance;

    public static EvseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //1.蓝牙初始化
        com.inuker.bluetooth.library.c_2.a(this);
        //2.第三方 SDK 初始化（应用 key、渠道）
        c.g.b.a_2.a(this, "YOUR_APP_KEY", "GooglePlay",1, null);
    }
}
