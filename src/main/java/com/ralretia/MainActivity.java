/*
 * Hosts the Flutter UI and wires the native side: configureFlutterEngine registers plugins and
 * attaches the Bluetooth handler, the device bridge and the status notifier to the engine.
 * onCreate requests missing permissions and registers a Wi-Fi receiver. The UDP discovery client
 * starts on resume and whenever Wi-Fi connects, and stops when Wi-Fi is disabled and on destroy.
 */
package com.ralretia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralretia.udp.UdpDiscoveryClient;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FlutterActivity {

    private UdpDiscoveryClient udpClient;

    private WifiStateReceiver wifiReceiver;

    //页面权限申请
    protected void requestPermissions(String[] perms) {
        // Only permissions not yet granted are requested, all in one request with code 1. When
        // every permission is already granted, no request is made.
        List<String> list = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                list.add(perm);
            }
        }
        if (!list.isEmpty()) {
            String[] permissions = new String[list.size()];
            for (int i = 0; i < permissions.length; i++) {
                permissions[i] = list.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // Each call attaches a new handler, which stays reachable through the handlers it sets on
        // the engine's channels.
        new BluetoothChannelHandler().attach(this, flutterEngine);
        FlutterDeviceBridge.getInstance().attach(this, flutterEngine);
        ConnectStatusNotifier.getInstance().attach(this, flutterEngine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //1.UDP工具类初始化
        udpClient = new UdpDiscoveryClient();
        //2.页面权限申请
        String[] permissions={Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(permissions);
        //3.监听网络改变
        wifiReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired
        // in these callbacks.
        this.registerReceiver(wifiReceiver, filter);
        c.a.a.a_2.a(this);
    }

    /**
     * 页面销毁关闭工具类和关闭广播接受者
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (udpClient != null)
            udpClient.stop();
        this.unregisterReceiver(wifiReceiver);
    }

    /**
     * 页面暂停运行
     */
    @Override
    protected void onPause() {
        super.onPause();
        c.g.a.c_2.a(this);
    }

    /**
     * 工具类启动
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Starts on every resume; Wi-Fi connect events in the receiver start it again.
        udpClient.start();
        c.g.a.c_2.b(this);
    }

    /**
     * Wi-Fi 状态监听：Wi-Fi 关闭时停止工具类，网络连上时启动工具类
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // If the extra is missing, the default 0 is WIFI_STATE_DISABLING rather than
                // DISABLED, so nothing is stopped. Scan result broadcasts match neither branch and
                // are ignored.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED && udpClient != null) {
                    udpClient.stop();
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only the CONNECTED state starts the client; other states leave it as it is.
                if ( NetworkInfo.State.CONNECTED == info.getState() && udpClient != null) {
                    udpClient.start();
                }
            }
        }
    }
}
