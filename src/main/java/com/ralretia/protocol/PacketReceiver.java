package com.ralretia.protocol;

import android.text.TextUtils;

import com.ralretia.BluetoothChannelHandler;
import com.ralretia.ConnectStatusNotifier;
import com.ralretia.FlutterDeviceBridge;
import com.inuker.bluetooth.library.n.a_2;
import com.inuker.bluetooth.library.n.c_2;

public class PacketReceiver {
    private static PacketReceiver instance = null;
    public PacketReceiver() {
    }

    public static PacketReceiver getInstance() {

        if (instance == null) {
            synchronized (PacketReceiver.class) {
                if (instance == null) {
                    instance = new PacketReceiver();
                }
            }
        }
        return instance;
    }

    private int dLength;
    private byte[] pakeData;
    /**
     * source：数据来源，1 为蓝牙
     */
    public byte[] receivePacket(byte[] value,int source) {
        a_2.c(String.format(" receivePacket---------------value len:\n%d ",value.length));
        // A part shorter than a header can only continue a frame.
        if (value.length < 25 && pakeData == null) {
            return null;
        }
        if (value.length >= 25 && value[0] == 0x06 && value[1] == 0x01) {
            pakeData = value;
            dLength = ByteUtils.bytesToUnsignedInt(c_2.a(value, 2, 3));
            if (dLength > value.length) {
                a_2.c(String.format("dLength:%d 数据长度大于当前包长，接收后续数据", dLength));
                return null;
            }
            return parseCommand(value,source);
        } else if (pakeData != null && dLength == (pakeData.length + value.length)) {
            byte[] data = new byte[dLength];
            System.arraycopy(pakeData, 0, data, 0, pakeData.length);
            System.arraycopy(value, 0, data, pakeData.length, value.length);
            pakeData = null;
            return parseCommand(data,source);
        } else if (pakeData != null && dLength > (pakeData.length + value.length)) {
            byte[] data = new byte[pakeData.length + value.length];
            System.arraycopy(pakeData, 0, data, 0, pakeData.length);
            System.arraycopy(value, 0, data, pakeData.length, value.length);
            pakeData = data;
        }
        return null;
    }

    private byte[] parseCommand(byte[] arr,int source) {
        if (arr.length < 25) {
            return null;
        }
        if (arr[0] != 0x06 || arr[1] != 0x01) {
            return null;
        }
        int dataLenth = ByteUtils.bytesToUnsignedInt(c_2.a(arr, 2, 3));
        if (dataLenth < 25 || dataLenth > arr.length) {
            return null;
        }
        byte secretType = arr[4];
        String serialNo = c_2.a(c_2.a(arr, 5, 12));
        if (source == 1) {
            BluetoothChannelHandler handler = FlutterDeviceBridge.getInstance().bluetoothSender;
            if (handler != null) {
                if (TextUtils.isEmpty(handler.serialNo)) {
                    handler.serialNo = serialNo;
                        ConnectStatusNotifier.getInstance().notifyStatus(serialNo,
                                handler.getMac(),1,1);
                } else if (TextUtils.equals(handler.serialNo, serialNo)) {
                    handler.setConnected(true);
                }
            }
        }
        a_2.c(String.format(" 数据头=========>>>>>>>>" + "数据长度%d, 秘钥类型%d, 电桩编号%s ", dataLenth, secretType, serialNo));
        byte[] data = new byte[1];
        String cmd = "";
        int cmdInt = 0;
        if (secretType == 0) {
            cmd = c_2.a(c_2.a(arr, 19, 20));
            cmdInt = Integer.parseInt(cmd, 16);
            if (cmdInt != 3) {
                data = c_2.a(arr, 21, dataLenth - 5);
                pakeData = null;
            }
        }

        if (data == null) {
            String errorInfo = "";
            errorInfo += c_2.a(arr);
            a_2.c(errorInfo);
            return null;
        }

        int verifyEnd = dataLenth - 4;
        byte[] verifyBytes = c_2.a(arr, verifyEnd, dataLenth - 3);
        int dataVerify = ByteUtils.bytesToUnsignedInt(verifyBytes);
        int sum = 0;
        for (int i = 0; i < verifyEnd; i++) {
            sum += (arr[i] & 0xFF);
        }

        int api5 = sum % 65536;
        if (api5 != dataVerify) {
            String infoError = "";
            a_2.c(infoError);
        } else {
            String infoLen = String.format(" 无加密数据长度：%d =========>>>>>>>> CMD[0x%s] ", data.length, cmd);
            a_2.c(infoLen);
            DeviceResponseParser.handleResponse(cmdInt,source, serialNo, data);
        }
        return null;
    }
}
