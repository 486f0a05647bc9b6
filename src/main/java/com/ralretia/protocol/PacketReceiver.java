/*
 * Reassembles incoming byte chunks into whole frames and checks each frame's header, length and
 * checksum. Valid frames have their command word and payload passed to
 * DeviceResponseParser.handleResponse. A single shared instance keeps the pending partial frame
 * and its declared length between calls, so chunks of one frame must arrive consecutively. For
 * source 1, frames also record the serial number on the bluetooth handler or mark it connected.
 * Both receivePacket and parseCommand return null on every path, so results leave only through
 * handleResponse.
 */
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

    /**
     * Total frame length read from the pending frame's header; it only has meaning while
     * partialFrame is non-null.
     */
    private int expectedLength;
    /**
     * Bytes gathered so far for an incomplete frame, or null when nothing is pending.
     */
    private byte[] partialFrame;
    /**
     * source：数据来源，1 为蓝牙
     */
    public byte[] receivePacket(byte[] value,int source) {
        a_2.c(String.format(" receivePacket---------------value len:\n%d ",value.length));
        // A part shorter than a header can only continue a frame.
        if (value.length < 25 && partialFrame == null) {
            return null;
        }
        // A chunk of at least 25 bytes starting with 0x06 0x01 always starts a new frame and
        // replaces any pending one.
        if (value.length >= 25 && value[0] == 0x06 && value[1] == 0x01) {
            partialFrame = value;
            expectedLength = ByteUtils.bytesToUnsignedInt(c_2.a(value, 2, 3));
            // e.g. the header declares 60 but only 40 bytes arrived, so the chunk is stored and
            // the method waits for more.
            if (expectedLength > value.length) {
                a_2.c(String.format("expectedLength:%d 数据长度大于当前包长，接收后续数据", expectedLength));
                return null;
            }
            return parseCommand(value,source);
        } else if (partialFrame != null && expectedLength == (partialFrame.length + value.length)) {
            byte[] data = new byte[expectedLength];
            System.arraycopy(partialFrame, 0, data, 0, partialFrame.length);
            System.arraycopy(value, 0, data, partialFrame.length, value.length);
            partialFrame = null;
            return parseCommand(data,source);
        } else if (partialFrame != null && expectedLength > (partialFrame.length + value.length)) {
            byte[] data = new byte[partialFrame.length + value.length];
            System.arraycopy(partialFrame, 0, data, 0, partialFrame.length);
            System.arraycopy(value, 0, data, partialFrame.length, value.length);
            partialFrame = data;
        }
        return null;
    }

    private byte[] parseCommand(byte[] arr,int source) {
        // The header checks are repeated because reassembled frames arrive here without having
        // passed them.
        if (arr.length < 25) {
            return null;
        }
        if (arr[0] != 0x06 || arr[1] != 0x01) {
            return null;
        }
        int frameLength = ByteUtils.bytesToUnsignedInt(c_2.a(arr, 2, 3));
        if (frameLength < 25 || frameLength > arr.length) {
            return null;
        }
        // buildFrame writes 0 at this offset. Here the byte is read as the key type, and only type
        // 0 has its command word and payload decoded; other types reach handleResponse with cmdInt
        // 0.
        byte secretType = arr[4];
        String serialNo = c_2.a(c_2.a(arr, 5, 12));
        if (source == 1) {
            BluetoothChannelHandler handler = FlutterDeviceBridge.getInstance().bluetoothSender;
            if (handler != null) {
                // The first frame on an unnamed handler names it and reports status; later frames
                // count only when their serial matches.
                if (TextUtils.isEmpty(handler.serialNo)) {
                    handler.serialNo = serialNo;
                        ConnectStatusNotifier.getInstance().notifyStatus(serialNo,
                                handler.getMac(),1,1);
                } else if (TextUtils.equals(handler.serialNo, serialNo)) {
                    handler.setConnected(true);
                }
            }
        }
        a_2.c(String.format(" 数据头=========>>>>>>>>" + "数据长度%d, 秘钥类型%d, 电桩编号%s ", frameLength, secretType, serialNo));
        byte[] data = new byte[1];
        String cmd = "";
        int cmdInt = 0;
        if (secretType == 0) {
            cmd = c_2.a(c_2.a(arr, 19, 20));
            // The text that c_2.a gives for the two command bytes is parsed as base 16 into
            // cmdInt.
            cmdInt = Integer.parseInt(cmd, 16);
            // Command 3 keeps the 1-byte placeholder payload and leaves partialFrame untouched.
            if (cmdInt != 3) {
                data = c_2.a(arr, 21, frameLength - 5);
                partialFrame = null;
            }
        }

        if (data == null) {
            a_2.c(c_2.a(arr));
            return null;
        }

        // The checksum sits 4 bytes before the frame end, as in buildFrame. All bytes before it,
        // summed mod 65536, must equal it; frames that fail are dropped without calling
        // handleResponse.
        int verifyEnd = frameLength - 4;
        byte[] verifyBytes = c_2.a(arr, verifyEnd, frameLength - 3);
        int dataVerify = ByteUtils.bytesToUnsignedInt(verifyBytes);
        int sum = 0;
        for (int i = 0; i < verifyEnd; i++) {
            sum += (arr[i] & 0xFF);
        }

        if (sum % 65536 != dataVerify) {
            a_2.c("");
        } else {
            a_2.c(String.format(" 无加密数据长度：%d =========>>>>>>>> CMD[0x%s] ", data.length, cmd));
            DeviceResponseParser.handleResponse(cmdInt,source, serialNo, data);
        }
        return null;
    }
}
