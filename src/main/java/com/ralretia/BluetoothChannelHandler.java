/*
 * Bridges Flutter and a Bluetooth LE device. A method channel takes commands such as search,
 * connect and disconnect. An event channel streams matching scan results back, and status changes
 * go out through ConnectStatusNotifier. Connecting registers connectStatusListener and then runs
 * ensureServices, which starts discovery while not connected; discovery records a write
 * characteristic and enables notifications, whose data goes to PacketReceiver. The channel handler
 * and the callbacks share mac, serialNo, device, connected and disconnectedByUser, and attach must
 * run before any channel traffic.
 */
package com.ralretia;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ralretia.bluetooth.BluetoothClientHolder;
import com.ralretia.protocol.PacketListener;
import com.ralretia.protocol.PacketReceiver;
import com.inuker.bluetooth.library.j.k.d_2;
import com.inuker.bluetooth.library.m.g;
import com.inuker.bluetooth.library.m.h;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙连接被断开后，通过 ensureServices 重新连接（用户主动断开除外）
 */
public class BluetoothChannelHandler implements PacketListener {

    /**
     * Set by attach and used as the context for the location permission check.
     */
    private Activity activity;

    /**
     * Replaced on each connectDevice with a non-empty mac. Its address keys every client call, so
     * it must be set before connect, discoverServices or sendData run.
     */
    private BluetoothDevice device;

    /**
     * True only after the connect listener reports status 16. It is cleared by disconnect and can
     * be written through setConnected, and sendData refuses to write while it is false.
     */
    private boolean connected;

    /**
     * Serial number from the last connectDevice call. sendData only writes for a matching serial,
     * and an empty value suppresses connect status notices.
     */
    public String serialNo;

    public String getMac() {
        return mac;
    }

    /**
     * Mac from the last connectDevice call. It is also used by startSearch and sent in notify
     * notices.
     */
    private String mac;

    /**
     * Time in ms of the last status notice sent from a write callback. It starts at 0, so the
     * first callback always sends one.
     */
    public long lastSendTime;

    /**
     * Set by disconnect and cleared by connectDevice; while it is set, the connect listener does
     * not call ensureServices.
     */
    private boolean disconnectedByUser;

    /**
     * Cleared before each notification request and set by the first successful response. This
     * sends one notice per discovery pass even when several characteristics notify.
     */
    private boolean notifyEnabled;

    /**
     * Held only between onListen and onCancel on the search channel; while it is null, scan
     * results are dropped.
     */
    private EventChannel.EventSink eventSink;

    /**
     * Both UUIDs come from the last write-only characteristic found in discovery, and sendData
     * needs both to be non-null.
     */
    private UUID writeServiceUuid;

    private UUID writeCharUuid;


    /**
     * 监听蓝牙搜索:当搜索的设备名称开头为ACP和WH-BLE 的时候，将该设备通过 EventSink 发送给 Flutter
     */
    com.inuker.bluetooth.library.m.l.b_2 searchListener = new com.inuker.bluetooth.library.m.l.b_2() {
        @Override
        public void a() {

        }

        // Each accepted result is sent as a map with keys mac and name, taken from a() and b().
        // Nothing is buffered when no Dart listener is attached.
        @Override
        public void a(h device) {
            if (device.b().startsWith("ACP") || device.b().startsWith("WH-BLE")) {
                if (eventSink != null) {
                    Map<String, String> data = new HashMap<>();
                    data.put("mac", device.a());
                    data.put("name", device.b());
                    eventSink.success(data);
                }
            }
        }

        @Override
        public void b() {

        }

        @Override
        public void c() {

        }
    };

    /**
     * 设置和flutter端通讯 在络监听到信息的时候使用Sink回传给flutter端
     *
     * @param flutterEngine
     */
    private void setupSearchChannel(@NonNull FlutterEngine flutterEngine) {
        //设置消息通道
        EventChannel searchChannel = new EventChannel(flutterEngine.getDartExecutor(), "com.ralretia.bluetooth/search");
        //设置消息处理器
        searchChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                // The sink is kept only for the life of one Dart subscription; a new listen
                // replaces it.
                eventSink = sink;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    /**
     * 监听蓝牙连接
     */
    private final com.inuker.bluetooth.library.j.h.a_2 connectStatusListener = new com.inuker.bluetooth.library.j.h.a_2() {
        // The mac parameter shadows the field, so the notice carries the address given to the
        // callback. Status 16 counts as connected, and every other value counts as not connected.
        // Type 1 notices carry 1 or -1 for that state. Unless the user disconnected,
        // ensureServices runs after every change: a drop starts discovery again, and a connect
        // reinstalls this handler as sender.
        @Override
        public void a(String mac, int status) {
            com.inuker.bluetooth.library.n.a_2.c(String.format("DeviceDetailActivity onConnectStatusChanged %d in %s",
                    status, Thread.currentThread().getName()));
            BluetoothChannelHandler.this.connected = status == 16;
            if (BluetoothChannelHandler.this.connected) {
                //如果链接成功统一给FlutterDeviceBridge中bluetoothSender赋值
                FlutterDeviceBridge.getInstance().bluetoothSender = BluetoothChannelHandler.this;
            }
            if (!TextUtils.isEmpty(serialNo)) {
                ConnectStatusNotifier.getInstance().notifyStatus(serialNo, mac, 1, connected ? 1 : -1);
            }
            if (disconnectedByUser) {//如果是用户执行的disconnect则不重连
                return;
            }
            ensureServices();
        }
    };

    public boolean isConnected() {
        return connected;
    }

    /**
     * Only isBluetoothOpened, openBluetooth, isLocationOpened and isConnected reply with a value.
     * Unknown method names get notImplemented.
     */
    private void setupDeviceChannel(@NonNull FlutterEngine flutterEngine) {
        //设置消息通道
        MethodChannel deviceChannel = new MethodChannel(flutterEngine.getDartExecutor(), "com.ralretia.bluetooth/device");
        //处理 Flutter 端的蓝牙方法调用
        deviceChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                switch (call.method) {
                    //获取蓝牙开启状态
                    case "isBluetoothOpened":
                        boolean isBluetoothOpened = BluetoothClientHolder.getClient().b();
                        result.success(isBluetoothOpened);
                        break;
                    //开启蓝牙
                    case "openBluetooth":
                        // b() is asked first, and c() is called only when b() returned false. The
                        // reply is the result of whichever call ran last.
                        boolean isOpenBluetoothSuccess = BluetoothClientHolder.getClient().b();
                        if (!isOpenBluetoothSuccess) {
                            isOpenBluetoothSuccess = BluetoothClientHolder.getClient().c();
                        }
                        result.success(isOpenBluetoothSuccess);
                        break;
                    //是否已授予定位权限
                    case "isLocationOpened":
                        // Reports only whether ACCESS_COARSE_LOCATION is granted to the activity.
                        boolean isLocationGranted = true;
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            isLocationGranted = false;
                        }
                        result.success(isLocationGranted);
                        break;
                    //搜索设备
                    case "searchDevice":
                        startSearch();
                        break;
                    //停止搜索
                    case "stopSearch":
                        BluetoothClientHolder.getClient().a();
                        break;
                    //获取连接状态
                    case "isConnected":
                        result.success(connected);
                        break;
                    //连接设备
                    case "connectDevice":
                        // Makes the same call as stopSearch before connecting. mac and serialNo
                        // are overwritten even when the new mac is empty, and in that case nothing
                        // else happens.
                        BluetoothClientHolder.getClient().a();
                        mac = call.argument("mac");
                        serialNo = call.argument("serialNo");

                        if (!TextUtils.isEmpty(mac)) {
                            // The comparison ignores case, so the same address in different case
                            // does not drop the current device.
                            if (device != null && !device.getAddress().equalsIgnoreCase(mac)) {//蓝牙重新连接取消连接上个设备
                                BluetoothClientHolder.getClient().a(device.getAddress());
                            }
                            // If this lookup returns null, device becomes null and no connection
                            // is attempted.
                            device = com.inuker.bluetooth.library.n.b_2.a(mac);
                            if (device != null) {
                                // Clearing the flag lets the connect listener reconnect again
                                // after drops.
                                disconnectedByUser = false;
                                connect();
                            }
                        }

                        break;
                    //重置
                    case "reset":
                        break;
                    //取消连接
                    case "disconnect":
                        if (device != null) {
                            BluetoothClientHolder.getClient().a(device.getAddress());
                        }
                        // With an empty serial, sendData rejects every non-empty serial and the
                        // connect listener sends no status notices. The flag keeps the listener
                        // from reconnecting.
                        serialNo = "";
                        connected = false;
                        disconnectedByUser = true;
                        break;
                    default:
                        result.notImplemented();
                        break;
                }
            }
        });
    }

    /**
     * 连接蓝牙设备看下蓝牙有哪些服务
     */
    private void connect() {
        // The listener is registered first so that it receives status changes from this attempt.
        // ensureServices then starts discovery, because connected is still false unless it was
        // already up.
        BluetoothClientHolder.getClient().a(device.getAddress(), connectStatusListener);
        ensureServices();
    }

    /**
     * 连接设备并发现服务：记录可写特征，并对可通知特征开启通知
     */
    private void discoverServices() {
        com.inuker.bluetooth.library.j.i.a_2.b_2 builder = new com.inuker.bluetooth.library.j.i.a_2.b_2();
        builder.a(3);
        builder.b(20000);
        builder.c(3);
        builder.d(10000);
        com.inuker.bluetooth.library.j.i.a_2 request = builder.a();
        // The callback ends early on a non-zero status or a null service list, and leaves the
        // UUIDs and notifications untouched.
        BluetoothClientHolder.getClient().a(device.getAddress(), request, new com.inuker.bluetooth.library.j.k.a_2() {
            @Override
            public void a(int status, com.inuker.bluetooth.library.k.c_2 data) {
                com.inuker.bluetooth.library.n.a_2.c(String.format("profile---------------------------:\n%s", data));
                if (status != 0) {
                    return;
                }
                List<com.inuker.bluetooth.library.k.d_2> services = data.a();

                if (services == null) {
                    return;
                }
                // Sent with 256 before the characteristics are scanned; its result is ignored.
                BluetoothClientHolder.getClient().a(device.getAddress(), 256, new com.inuker.bluetooth.library.j.k.c_2() {
                    @Override
                    public void a(int code, Integer rssi) {

                    }
                });
                for (com.inuker.bluetooth.library.k.d_2 service : services) {
                    for (com.inuker.bluetooth.library.k.a_2 characteristic : service.a()) {
                        int prop = characteristic.b();
                        // A characteristic with only PROPERTY_WRITE (0x08) becomes the write
                        // target, while one with 0x18 (write and notify) is only subscribed to.
                        // Later matches overwrite earlier ones, so the last write-only
                        // characteristic wins.
                        if ((prop & PROPERTY_WRITE) > 0 && (prop & PROPERTY_NOTIFY) <= 0) {
                            writeCharUuid = characteristic.c();
                            writeServiceUuid = service.b();
                            com.inuker.bluetooth.library.n.a_2.c(" notify service- PROPERTY_WRITE");
                        }
                        if ((prop & PROPERTY_NOTIFY) > 0) {
                            //设备的通知特征值id
                            UUID characteristicId = characteristic.c();
                            //设备的通知服务id
                            UUID serviceId = service.b();
                            //监听通知 notify（ ）
                            if (serviceId != null && characteristicId != null) {
                                // Reset before each request so that the next success sends a fresh
                                // type 4 notice.
                                notifyEnabled = false;
                                BluetoothClientHolder.getClient().a(device.getAddress(), serviceId, characteristicId, notifyListener);
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * 蓝牙回传信息
     */
    private d_2 notifyListener = new d_2() {
        @Override
        public void a(int status) {
            // Status 0 installs this handler as sender. The type 4 notice with status 1 goes out
            // only on the first success since notifyEnabled was last cleared.
            if (status == 0) {
                FlutterDeviceBridge.getInstance().bluetoothSender = BluetoothChannelHandler.this;
                com.inuker.bluetooth.library.n.a_2.c("onNotify REQUEST_SUCCESS ");
                if (!notifyEnabled) {
                    ConnectStatusNotifier.getInstance().notifyStatus(serialNo, mac, 4, 1);
                    notifyEnabled = true;
                }
            }
        }

        @Override
        public void a(UUID service, UUID characteristic, byte[] value) {
            com.inuker.bluetooth.library.n.a_2.c(String.format(" notify service---------------value len:\n%d ", value.length));
            // Every notified value goes whole to PacketReceiver with 1 as its second argument; no
            // reassembly happens here.
            PacketReceiver.getInstance().receivePacket(value, 1);
        }
    };


    private void ensureServices() {
        // Not connected starts discovery again; connected only reinstalls this handler as the
        // bridge's sender.
        if (!connected) {
            discoverServices();
        } else {
            FlutterDeviceBridge.getInstance().bluetoothSender = this;
        }
    }

    /**
     * 开始搜索
     */
    private void startSearch() {
        // When a mac is known, client.b(mac) runs on it before the scan begins. The search request
        // is then built from the fixed pair (5000, 3).
        if (!TextUtils.isEmpty(mac)) {
            BluetoothClientHolder.getClient().b(mac);
        }
        g.b_2 builder = new g.b_2();
        builder.a(5000, 3);
        g searchRequest = builder.a();
        BluetoothClientHolder.getClient().a(searchRequest, searchListener);
    }

    /**
     * 绑定 Activity 并注册设备通道和搜索通道
     *
     * @param activity    传过去的activity
     * @param flutterEngine 传过去的 FlutterEngine
     */
    public void attach(Activity activity, FlutterEngine flutterEngine) {
        // The activity must be stored before Flutter can call isLocationOpened on the device
        // channel.
        this.activity = activity;
        setupDeviceChannel(flutterEngine);
        setupSearchChannel(flutterEngine);
    }

    /**
     * Changes the connected flag that sendData checks and that ensureServices uses to choose
     * between discovery and reinstalling the sender.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * 给蓝牙发送信息
     *
     * @param serialNo
     * @param data
     * @return
     */
    public boolean sendData(String serialNo, byte[] data) {
        // A true result means a write was issued, not that it succeeded; the outcome appears only
        // in the callback's log.
        boolean result = false;
        if (TextUtils.equals(serialNo, this.serialNo) && writeServiceUuid != null && writeCharUuid != null && connected) {
            result = true;
            BluetoothClientHolder.getClient().a(device.getAddress(), writeServiceUuid, writeCharUuid, data, new com.inuker.bluetooth.library.j.k.g() {
                @Override
                public void a(int status) {
                    if (status == 0) {
                        com.inuker.bluetooth.library.n.a_2.c("蓝牙发送成功");
                    } else {
                        com.inuker.bluetooth.library.n.a_2.c("蓝牙发送失败");
                    }

                    // With lastSendTime at 0, the first callback sends a type 1 notice with status
                    // 1 and stores now, and callbacks within the next 5000 ms send none. This
                    // happens for failed writes as well as successful ones.
                    long now = System.currentTimeMillis();
                    if (now - lastSendTime > 5000) {
                        ConnectStatusNotifier.getInstance().notifyStatus(BluetoothChannelHandler.this.serialNo, mac, 1, 1);
                        lastSendTime = now;
                    }
                }
            });
        }
        return result;
    }
}
