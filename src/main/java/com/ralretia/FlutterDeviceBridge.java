/*
 * Bridges a Flutter engine to a charging device. Each call on the "send" method channel is mapped
 * to an action number, turned into a byte frame by CommandBuilder and queued. One background
 * thread drains the queue, trying the UDP client first and the Bluetooth handler second. Local
 * replies go back to Dart through notifyFlutter, which posts them on the UI thread to the sink
 * held from the "receive" event channel. attach must run before any call or reply can flow, and
 * wifiSender and bluetoothSender are public fields assigned from outside; when neither can
 * deliver, a dequeued frame is dropped.
 */
package com.ralretia;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralretia.protocol.ByteUtils;
import com.ralretia.protocol.CommandBuilder;
import com.ralretia.model.AlarmChargeStrategy;
import com.ralretia.model.ChargeStart;
import com.ralretia.model.RemoteUpgrade;
import com.ralretia.model.RemoteUpgradePackage;
import com.ralretia.model.SendData;
import com.ralretia.udp.UdpDiscoveryClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Process-wide bridge, reached only through getInstance because the constructor is private, so
 * every caller shares one queue, one sender thread and one event sink.
 */
public class FlutterDeviceBridge {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static FlutterDeviceBridge instance;
    private Activity activity;
    /**
     * Set by onListen and cleared by onCancel on the receive channel; while it is null,
     * notifyFlutter silently drops messages.
     */
    public EventChannel.EventSink eventSink;

    /**
     * Read by sendTask on its own thread each time a frame is dequeued, so assigning or replacing
     * it affects the next frame sent.
     */
    public UdpDiscoveryClient wifiSender;
    public BluetoothChannelHandler bluetoothSender;
    /**
     * Private and only ever set to true in this class, so once the sender thread starts its loop
     * runs for the rest of the process; startSendThread reads it to avoid starting a second
     * thread.
     */
    private boolean sending;
    /**
     * Unbounded FIFO shared between callers of sendData (which add at the tail) and the sender
     * thread (which polls the head), so frames go out in the order they were queued.
     */
    private LinkedBlockingDeque<SendData> sendQueue = new LinkedBlockingDeque<>();

    /**
     * Sender loop: poll returns null on an empty queue, and the loop then polls again straight
     * away rather than blocking.
     */
    private Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            // Locks on this Runnable itself, not on the bridge, so it does not block calls on
            // FlutterDeviceBridge.
            synchronized (this) {
                sending = true;
                while (sending) {
                    SendData sd = sendQueue.poll();
                    if (sd != null) {
                        //先尝试使用wifi发送,如果发送失败, 则尝试蓝牙
                        String msg = "\u901a\u8baf\u5f02\u5e38";
                        // sendToDevice reports success as a boolean; on true the frame counts as
                        // delivered and Bluetooth is not tried.
                        if (wifiSender != null && wifiSender.sendToDevice(sd.serNo, sd.data)) {
                            msg = "wifi \u53d1\u9001\u6570\u636e\uff1a";
                        } else if (bluetoothSender != null && bluetoothSender.isConnected()) {
                            com.inuker.bluetooth.library.n.a_2.c("\u84dd\u7259 \u53d1\u9001\u6570\u636e\uff1a");
                            // The Bluetooth send result is not checked, so this frame is
                            // considered handled either way.
                            bluetoothSender.sendData(sd.serNo, sd.data);
                            // Skips the shared call below, which is only for the Wi-Fi-success and
                            // no-route cases.
                            continue;
                        }
                        // Reached after a Wi-Fi success or when neither route was usable; in the
                        // latter case the frame has already left the queue and is not retried.
                        com.inuker.bluetooth.library.n.a_2.c(msg);
                    }
                }
            }
        }
    };

    private FlutterDeviceBridge() {

    }

    /**
     * Double-checked locking so the lock is taken only while the instance is still null.
     */
    public static FlutterDeviceBridge getInstance() {
        if (instance == null) {
            synchronized (FlutterDeviceBridge.class) {
                if (instance == null) {
                    instance = new FlutterDeviceBridge();
                }
            }
        }
        return instance;
    }

    /**
     * Answers Dart locally without sending to the device, used when a password check fails before
     * any frame is built; only cmd and serialNo vary, with status fixed at 0 and connectType at 1.
     */
    private void sendReply(String serialNo, int cmd) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", 0);
        map.put("cmd", cmd);
        map.put("connectType", 1);
        map.put("msg", "");
        map.put("serialNo", serialNo);
        notifyFlutter(map);
    }

    /**
     * Masks secrets before the arguments are passed on: a Map is copied so the caller's arguments
     * stay untouched, and only the listed top-level keys are replaced. For example
     * {"serialNo":"A1","pwd":"x"} becomes {"serialNo":"A1","pwd":"***"}. Nested maps and non-map
     * arguments are serialized unchanged.
     */
    private static String describeArguments(Object arguments) {
        if (!(arguments instanceof Map)) {
            return JSON.toJSONString(arguments);
        }
        Map<Object, Object> copy = new HashMap<>((Map<?, ?>) arguments);
        for (String key : new String[]{"pwd", "oldPwd", "newPwd", "password"}) {
            if (copy.containsKey(key)) {
                copy.put(key, "***");
            }
        }
        return JSON.toJSONString(copy);
    }

    /**
     * Queues a query frame then a time-sync frame; the FIFO queue keeps that order on the wire.
     */
    private void sendHandshake(String serialNo, String pwd) {
        sendData(serialNo, CommandBuilder.buildQueryFrame(serialNo, pwd));
        sendData(serialNo, CommandBuilder.buildSyncTimeFrame(serialNo, pwd));
    }

    /**
     * The flag is set before the thread starts, so later sendData calls see it and do not start
     * another sender.
     */
    private void startSendThread() {
        //发送数据线程
        if (!sending) {
            sending = true;
            new Thread(sendTask).start();
        }
    }

    /**
     * Wires both channels to the given engine and keeps the activity for UI-thread posting. Calls
     * on the same engine made before this have no handler.
     */
    public void attach(Activity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), "com.ralretia.data/send");
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Stays null for actions that reply locally, send on their own, or are unknown, so
                // the final check queues nothing for them.
                byte[] data = null;
                String serialNo = call.argument("serialNo");
                String pwd = call.argument("pwd");
                // Uses the masked form so password fields are not passed on in clear text.
                com.inuker.bluetooth.library.n.a_2.c(describeArguments(call.arguments) + " method:" + call.method);
                int action;
                // Maps method names to internal action numbers used only by the switch below; an
                // unknown name gets -1, which matches no case and sends nothing.
                switch (call.method) {
                    case "0x8001":
                        action = 0;
                        break;
                    case "0x8007":
                        action = 3;
                        break;
                    case "login":
                        action = 1;
                        break;
                    case "chargeStart":
                        action = 4;
                        break;
                    case "chargeStop":
                        action = 5;
                        break;
                    case "chargeRecord":
                        action = 6;
                        break;
                    case "setAlarmChargeStrategy":
                        action = 7;
                        break;
                    case "getAlarmChargeStrategy":
                        action = 8;
                        break;
                    case "setBluetoothName":
                        action = 9;
                        break;
                    case "getBluetoothName":
                        action = 10;
                        break;
                    case "setWifiInfo":
                        action = 11;
                        break;
                    case "getWifiInfo":
                        action = 12;
                        break;
                    case "changedPassword":
                        action = 13;
                        break;
                    case "resetPassword":
                        action = 14;
                        break;
                    case "localChargeRecord":
                        action = 16;
                        break;
                    case "currentChargeRecord":
                        action = 15;
                        break;
                    case "requestHistoryChargeRecord":
                        action = 17;
                        break;
                    case "requestHistoryChargeRecordDetail":
                        action = 18;
                        break;
                    case "setOffLineCharge":
                        action = 20;
                        break;
                    case "getOffLineCharge":
                        action = 19;
                        break;
                    case "remoteUpgrade":
                        action = 21;
                        break;
                    case "sendRemoteUpgradePackage":
                        action = 23;
                        break;
                    case "getRemoteUpgradeResult":
                        action = 22;
                        break;
                    case "chargingStatus":
                        action = 24;
                        break;
                    case "chargingStatusResponse":
                        action = 31;
                        break;
                    case "requestStatusRecord":
                        action = 25;
                        break;
                    case "requestChargingStatus":
                        action = 26;
                        break;
                    case "setTemperatureUnit":
                        action = 27;
                        break;
                    case "remoteCancel":
                        action = 29;
                        break;
                    case "setEnv":
                        action = 30;
                        break;
                    case "getUserId":
                        action = 28;
                        break;
                    case "heartBeart":
                        action = 34;
                        break;
                    case "uploadLocalChargeRecordResponse":
                        action = 33;
                        break;
                    case "singleStatusResponse":
                        action = 32;
                        break;
                    case "getDeviceVersion":
                        action = 2;
                        break;
                    case "getDeviceInfo":
                        action = 35;
                        break;
                    default:
                        action = -1;
                        break;
                }

                // Several set/get pairs share one case and one builder, leaving the "type" or
                // other argument to tell the device which direction is meant.
                switch (action) {
                    case 13:
                        String oldPwd = call.argument("oldPwd");
                        String newPwd = call.argument("newPwd");
                        // The new password is sent only if the supplied old password matches the
                        // current pwd; TextUtils.equals counts two nulls as equal.
                        if (TextUtils.equals(oldPwd, pwd)) {
                            data = CommandBuilder.buildPasswordFrame(serialNo, newPwd, oldPwd);
                        } else {
                            sendReply(serialNo, 258);
                        }
                        break;
                    case 14:
                        String password = call.argument("password");
                        // Sends the same 0x8001 frame as login, but authenticated with the reset
                        // password, and only if verifyCode accepts it for this serial number.
                        if (CommandBuilder.verifyCode(serialNo, password)) {
                            data = CommandBuilder.buildFrame(serialNo, password, 0x8001, new byte[]{0x01});
                        } else {
                            sendReply(serialNo, 341);
                        }
                        break;
                    case 1:
                    case 0:
                        // Login needs both serialNo and pwd non-empty; otherwise nothing is sent
                        // and no reply is produced.
                        if (!TextUtils.isEmpty(serialNo) && !TextUtils.isEmpty(pwd)) {
                            data = CommandBuilder.buildFrame(serialNo, pwd, 0x8001, new byte[]{0x01});
                        }
                        break;
                    case 35:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8002, null);
                        break;
                    case 3:
                    case 4:
                        // Serializes the argument map to JSON and parses it back to bind it to
                        // ChargeStart, matching fields by name.
                        ChargeStart cs = JSON.parseObject(JSON.toJSONString(call.arguments), ChargeStart.class);
                        data = CommandBuilder.buildChargeStart(cs);
                        break;
                    case 5:
                        // The (int) cast unboxes the argument, so a missing lineId throws
                        // NullPointerException here.
                        data = CommandBuilder.buildChargeStopFrame(serialNo, pwd, (int) call.argument("lineId"));
                        break;
                    case 6:
                        data = CommandBuilder.buildRecordFrame(serialNo, pwd, (int) call.argument("cmd"),
                                (int) call.argument("lineId"),
                                (String) call.argument("chargeId"),
                                (int) call.argument("status"));
                        break;
                    case 7:
                    case 8:
                        AlarmChargeStrategy ac = JSON.parseObject(JSON.toJSONString(call.arguments), AlarmChargeStrategy.class);
                        data = CommandBuilder.buildChargeStrategy(ac);
                        break;
                    case 9:
                    case 10:
                        // Prefixes the requested name, so "Home" becomes "ACP#Home"; a missing
                        // name formats as "ACP#null".
                        data = CommandBuilder.buildBluetoothNameFrame(serialNo, pwd, (int) call.argument("type"), String.format("ACP#%s", (String) call.argument("name")));
                        break;
                    case 11:
                    case 12:
                        // ip and port are optional and default to "" and 0 when absent.
                        data = CommandBuilder.buildWifiInfoFrame(serialNo, pwd,
                                call.argument("type"),
                                call.argument("ssid"),
                                call.argument("password"),
                                call.hasArgument("ip") ? (String) call.argument("ip") : "",
                                call.hasArgument("port") ? (int) call.argument("port") : 0
                        );
                        break;
                    case 15:
                    case 16:
                        // One builder serves both methods, with the command picked by name:
                        // localChargeRecord gives 0x800A, currentChargeRecord gives 0x8009.
                        data = CommandBuilder.buildRecordFrame(serialNo, pwd,
                                TextUtils.equals(call.method, "localChargeRecord") ? 0x800A : 0x8009,
                                (int) call.argument("lineId"),
                                (String) call.argument("chargeId"),
                                (int) call.argument("status"));
                        break;
                    case 17:
                        // lineId is narrowed to one byte, so 300 would be sent as 44.
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x800B, new byte[]{(byte) ((int) call.argument("lineId"))});
                        break;
                    case 18:
                        data = CommandBuilder.buildRecordDetailFrame(serialNo, pwd, (int) call.argument("lineId"), (int) call.argument("id"));
                        break;
                    case 20:
                    case 19:
                        data = CommandBuilder.buildOffLineChargeFrame(serialNo, pwd, (int) call.argument("type"), (int) call.argument("action"));
                        break;
                    case 30:
                        // Queues its two frames directly and leaves data null, so nothing extra is
                        // queued below.
                        sendHandshake(serialNo, pwd);
                        break;
                    case 21:
                        RemoteUpgrade ru = JSON.parseObject(JSON.toJSONString(call.arguments), RemoteUpgrade.class);
                        data = CommandBuilder.buildRemoteUpgrade(ru);
                        break;
                    case 23:
                        RemoteUpgradePackage rup = JSON.parseObject(JSON.toJSONString(call.arguments), RemoteUpgradePackage.class);
                        data = CommandBuilder.buildUpgradePackage(rup);
                        break;
                    case 22:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8152, null);
                        break;
                    case 24:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8005, new byte[]{0x01});
                        break;
                    case 31:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8005, new byte[]{0x01});
                        break;
                    case 32:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8004, new byte[]{0x01});
                        break;
                    case 25:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x800D, null);
                        break;
                    case 26:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8006, null);
                        break;
                    case 27:
                        data = CommandBuilder.buildControlFrame(serialNo, pwd, (int) call.argument("type"), (int) call.argument("action"));
                        break;
                    case 29:
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8153, null);
                        break;
                    case 28:
                        // Answered synchronously from ByteUtils without contacting the device.
                        result.success(ByteUtils.getUserId());
                        break;
                    case 34:
                        // connectType is sent as a single byte, truncated the same way as lineId
                        // above.
                        data = CommandBuilder.buildFrame(serialNo, pwd, 0x8003, new byte[]{(byte) ((int) call.argument("connectType"))});
                        break;
                    case 2:
                        data = CommandBuilder.buildVersionFrame(serialNo, pwd);
                        break;
                    case 33:
                        data = CommandBuilder.buildUploadRecordResponseFrame(serialNo, pwd, (int) call.argument("lineId"), call.argument("chargeId"));
                        break;
                }
                // Queues the frame for the sender thread under the call's serial number.
                if (data != null) {
                    sendData(serialNo, data);
                }
            }
        });

        //接受数据
        EventChannel eventChannel = new EventChannel(flutterEngine.getDartExecutor(), "com.ralretia.data/receive");
        // Holds the Dart listener's sink so notifyFlutter can push events while a listener exists.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            public void onListen(Object listener, EventChannel.EventSink events) {
                eventSink = events;
            }

            public void onCancel(Object listener) {
                eventSink = null;
            }
        });
    }

    /**
     * Does nothing before attach has set the activity; the sink is checked when the posted
     * Runnable runs, so a listener cancelled in between gets nothing.
     */
    public void notifyFlutter(Object message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (eventSink != null) {
                        eventSink.success(message);
                    }
                }
            });
        }
    }

    /**
     * Null frames are ignored, so builders that return null send nothing; the sender thread is
     * started before the add, but a frame added first would still be picked up because the queue
     * is polled continuously.
     */
    public void sendData(String serialNo, byte[] data) {
        if (data == null) {
            return;
        }
        startSendThread();
        SendData sd = new SendData();
        sd.serNo = serialNo;
        sd.data = data;
        sendQueue.add(sd);
    }

}
