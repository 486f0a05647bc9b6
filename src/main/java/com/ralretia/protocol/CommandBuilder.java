/*
 * Builds outgoing byte frames for the charger protocol described below. Each builder first packs a
 * command-specific payload into a zero-filled, fixed-size ByteBuffer, then hands it to buildFrame,
 * which adds the header, length, address, password, command word, checksum and tail. Because the
 * payload buffers have fixed sizes, unused trailing bytes are sent as zeros, and oversized fields
 * throw BufferOverflowException. All methods are static and share no state. buildChargeStrategy
 * and buildUpgradePackage write back into the model object they receive. computeVerifyCode and
 * verifyCode derive and check a six-digit code from the serial number.
 */
package com.ralretia.protocol;

import android.text.TextUtils;
import android.util.Base64;

import com.ralretia.model.AlarmChargeStrategy;
import com.ralretia.model.ChargeStart;
import com.ralretia.model.RemoteUpgrade;
import com.ralretia.model.RemoteUpgradePackage;
import com.ralretia.time.TimeZoneConverter;
import com.inuker.bluetooth.library.n.a_2;
import com.inuker.bluetooth.library.n.c_2;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.TimeZone;

/**
 * 包结构： | 帧头 | 总长度 | 保留 | 电桩编号 | 密码 | 命令字 | 可变数据 | 校验 | 帧尾 |
 * 命令字：2 字节
 * 校验：2 字节累加和，高字节在前
 * 帧头：0x06 0x01，帧尾：两个 0 字节
 */
public class CommandBuilder {

    /**
     * A query is a control frame with sub-command 2 and value 0, so it uses the same 0x8112
     * command word as buildControlFrame.
     */
    public static byte[] buildQueryFrame(String serialNo, String pwd) {
        return buildControlFrame(serialNo, pwd, 2, 0);
    }

    /**
     * Returns true only when code equals the derived code; TextUtils.equals returns false rather
     * than throwing when code is null.
     */
    public static boolean verifyCode(String serialNo, String code) {

        String authCode = computeVerifyCode(serialNo);
        return TextUtils.equals(authCode, code);
    }

    /**
     * serialNo needs at least 16 characters, and the two 8-character groups must parse as decimal,
     * or substring or Integer.valueOf throws. Example: "0000000100000002" gives 1 + 2 + 113456 =
     * 113459, whose last six digits "113459" are reversed to "954311".
     */
    public static String computeVerifyCode(String serialNo) {

        String str = serialNo.substring(0, 8);
        int cur = Integer.valueOf(str);
        String str2 = serialNo.substring(8, 16);
        int cur2 = Integer.valueOf(str2);

        String code = String.valueOf(cur + cur2 + 113456);
        // With non-negative halves the sum is at least 113456, so six digits are available. The
        // largest sum, 99999999 * 2 + 113456, still fits in an int.
        code = code.substring(code.length() - 6, code.length());
        StringBuilder sb = new StringBuilder(code);
        sb.reverse();
        code = sb.toString();
        return code;
    }

    public static byte[] buildBluetoothNameFrame(String serialNo, String pwd, int subCmd, String content) {

        // The buffer holds 1 sub-command byte plus up to 32 name bytes. A longer name overflows. A
        // shorter one leaves zeros, because the whole 33-byte array is sent either way.
        ByteBuffer buffer = ByteBuffer.allocate(33);
        buffer.put((byte) subCmd);
        // Only sub-command 1 carries the name; any other sub-command sends its byte followed by 32
        // zeros.
        if (subCmd == 1 && !TextUtils.isEmpty(content)) {
            buffer.put(content.getBytes());
        }
        a_2.c(buffer.toString());
        return buildFrame(serialNo, pwd, 0x8108, buffer.array());
    }

    public static byte[] buildWifiInfoFrame(String serialNo, String pwd, int subCmd, String ssid, String password, String ip, int port) {

        // Layout is 1 sub-command byte + 16 SSID + 16 password + 4 IP octets + 2 zero bytes + 2
        // port bytes = 41.
        ByteBuffer buffer = ByteBuffer.allocate(41);
        buffer.put((byte) subCmd);
        if (subCmd == 1 && !TextUtils.isEmpty(ssid)) {
            byte[] bytes = ssid.getBytes();
            // SSID and password are cut or zero-padded to exactly 16 bytes so that later fields
            // keep fixed offsets. password must be non-null whenever ssid is set.
            byte[] ssidBytes = new byte[16];
            System.arraycopy(bytes, 0, ssidBytes, 0, Math.min(bytes.length, 16));
            buffer.put(ssidBytes);

            bytes = password.getBytes();
            byte[] pwdBytes = new byte[16];
            System.arraycopy(bytes, 0, pwdBytes, 0, Math.min(bytes.length, 16));
            buffer.put(pwdBytes);

            if (!TextUtils.isEmpty(ip)) {
                String[] ips = ip.split("\\.");
                if (ips != null) {
                    for (String str : ips) {
                        buffer.put(Integer.valueOf(str).byteValue());
                    }
                    buffer.put((byte) 0);
                    buffer.put((byte) 0);
                }
                // Port 0 means the default 28376, which is sent big-endian as 0x6E 0xD8. With an
                // empty ip, neither address nor port is written and those 8 bytes stay zero.
                if (port == 0) {
                    port = 28376;
                }
                int p[] = new int[2];
                p[0] = port >> 8;
                p[1] = port % 256;
                buffer.put((byte) p[0]);
                buffer.put((byte) p[1]);
            }

        }
        return buildFrame(serialNo, pwd, 0x810A, buffer.array());
    }

    public static byte[] buildControlFrame(String serialNo, String pwd, int subCmd, int val) {
        // Each int is cut to its low byte, so values above 255 wrap.
        byte[] param = { (byte) subCmd, (byte) val };
        return buildFrame(serialNo, pwd, 0x8112, param);
    }

    public static byte[] buildOffLineChargeFrame(String serialNo, String pwd, int channel, int val) {
        byte[] param = { (byte) channel, (byte) val };
        return buildFrame(serialNo, pwd, 0x810D, param);
    }

    public static byte[] buildSyncTimeFrame(String serialNo, String pwd) {
        // One leading byte set to 1, leaving 4 bytes for the output of TimeStampHelper.toBytes.
        ByteBuffer buffer = ByteBuffer.allocate(5).put((byte) 1);
        Date date = new Date();
        // The current time is passed to TimeZoneConverter.convert with the Asia/Shanghai zone and
        // the default zone. The resulting milliseconds are divided by 1000 and cast to an int
        // count of seconds.
        long time = TimeZoneConverter.convert(date,TimeZone.getTimeZone("Asia/Shanghai"),TimeZone.getDefault()).getTime();
        int local_time = (int)(time/1000);
        a_2.c("local_time:"+local_time);
        buffer.put( TimeStampHelper.toBytes(local_time));
        return buildFrame(serialNo, pwd, 0x8101, buffer.array());
    }

    public static byte[] buildPasswordFrame(String serialNo, String newPwd, String pwd) {
        // The header password field takes the current pwd, while the new password travels as the
        // payload.
        return buildFrame(serialNo, pwd, 0x8102, newPwd.getBytes());
    }

    public static byte[] buildFrame(String deviceSn, String pwd, int cmd, byte[] data) {
        // Fixed overhead is 2 header + 2 length + 1 reserved + 2 command + 2 checksum + 2 tail =
        // 11 bytes. That leaves exactly 14 of the 25 for address plus password. More throws
        // BufferOverflowException; fewer shifts the checksum forward.
        int length = 25;
        if (data != null) {
            length += data.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(new byte[] {0x06, 0x01});
        // The total length is sent big-endian in two bytes, e.g. a 2-byte payload gives 27, sent
        // as 0x00 0x1B.
        buffer.put((byte) (length >> 8));
        buffer.put((byte) (length % 256));
        buffer.put((byte) 0);

        byte[] addr = c_2.a(deviceSn);
        buffer.put(addr);
        buffer.put(pwd.getBytes());
        int c[] = new int[2];
        // The command word is sent big-endian, e.g. 0x8112 becomes 0x81 then 0x12.
        c[0] = cmd >> 8;
        c[1] = cmd % 256;
        buffer.put((byte) c[0]);
        buffer.put((byte) c[1]);
        if (data != null && data.length > 0) {
            buffer.put(data);
        }

        // The loop covers the whole buffer, but the checksum and tail slots are still zero from
        // allocate. So the sum counts only the bytes before the checksum, the same span
        // PacketReceiver checks.
        int sum = 0;
        for (int i = 0; i < length; i++) {
            int v = buffer.get(i) & 0xFF;
            sum += v;
        }
        // The sum is kept to 16 bits and sent high byte first, e.g. 0x11234 becomes 0x1234, sent
        // as 0x12 0x34.
        sum = sum % 65536;
        c[0] = sum >> 8;
        c[1] = sum % 256;
        buffer.put((byte) c[0]);
        buffer.put((byte) c[1]);
        buffer.put(new byte[] {0, 0});
        byte[] output = buffer.array();
        a_2.c(String.format("发送CMD[0x%X], ========verify:%x", cmd, sum));
        return output;
    }

    public static byte[] buildVersionFrame(String serialNo, String pwd) {
        // No payload, so this is a bare 25-byte frame.
        return buildFrame(serialNo, pwd, 0x8106, null);
    }

    public static byte[] buildRecordDetailFrame(String serialNo, String pwd, int lineId, int id) {
        // Line id byte, then id as a 4-byte big-endian int (ByteBuffer's default order).
        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.put((byte) lineId);
        bb.putInt(id);
        return buildFrame(serialNo, pwd, 0x800C, bb.array());
    }

    public static byte[] buildRecordFrame(String deviceSn, String pwd, int cmd, int lineId, String chargeId, int status) {
        // 1 line byte + charge id + 1 status byte. The charge id must be 16 bytes for status to
        // land in the last slot; a longer id overflows.
        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.put((byte) lineId);
        bb.put(chargeId.getBytes());
        bb.put((byte) status);
        return buildFrame(deviceSn, pwd, cmd, bb.array());
    }



    public static byte[] buildUploadRecordResponseFrame(String serialNo, String pwd, int lineId, String chargeId) {
        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.put((byte) lineId);
        bb.put(chargeId.getBytes());
        // Same layout as buildRecordFrame, with status fixed to 1, sent under command 0x800A.
        bb.put((byte) 1);
        return buildFrame(serialNo, pwd, 0x800A,
                bb.array());
    }

    public static byte[] buildChargeStopFrame(String serialNo, String pwd, int lineId) {
        // Only the line id and timestamp are written; the rest of the 47-byte payload goes out as
        // zeros.
        ByteBuffer bb = ByteBuffer.allocate( 47);
        bb.put((byte) lineId);
        bb.put(TimeStampHelper.getTimestamp().getBytes());
        return buildFrame(serialNo, pwd, 0x8008, bb.array());
    }

    public static byte[] buildChargeStart(ChargeStart startEntity) {

        // The single-byte fields and three 2-byte params use 11 bytes, so the timestamp, charge id
        // and reservation time share the other 36.
        ByteBuffer bb = ByteBuffer.allocate(47);
        bb.put((byte) startEntity.lineId);
        String timestamp = TimeStampHelper.getTimestamp();
        bb.put(timestamp.getBytes());
        bb.put(startEntity.chargeId.getBytes());
        bb.put((byte) startEntity.isReservation);
        Date date = new Date();
        // reservationDate is in seconds. Casting to long before multiplying by 1000 avoids int
        // overflow when converting to milliseconds.
        date.setTime((long) startEntity.reservationDate * 1000);
        int reservationTime =  (int) (TimeZoneConverter.convert(date, TimeZone.getTimeZone("Asia/Shanghai"), TimeZone.getDefault()).getTime()/1000);
        bb.put(TimeStampHelper.toBytes(reservationTime));
        bb.put((byte) startEntity.startType);
        bb.put((byte) startEntity.chargeType);
        int param[] = new int[2];
        // Each param is sent big-endian, e.g. param1 300 becomes 0x01 0x2C.
        param[0] = startEntity.param1 >> 8;
        param[1] = startEntity.param1 % 256;
        bb.put((byte) param[0]);
        bb.put((byte) param[1]);
        param[0] = startEntity.param2 >> 8;
        param[1] = startEntity.param2 % 256;
        bb.put((byte) param[0]);
        bb.put((byte) param[1]);
        param[0] = startEntity.param3 >> 8;
        param[1] = startEntity.param3 % 256;
        bb.put((byte) param[0]);
        bb.put((byte) param[1]);

        bb.put((byte) startEntity.maxElectricity);

        byte[] data = bb.array();
        a_2.a("启动充电=========>>>>>>>>" + "数据长度" + data.length + "" + timestamp + "" + startEntity.chargeId);
        return buildFrame(startEntity.serialNo, startEntity.pwd, 0x8007,data);
    }

    //编码AlarmChargeStrategy
    public static byte[] buildChargeStrategy(AlarmChargeStrategy item) {
        // 1 type byte + 7 days × 9 bytes each = 64.
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.put((byte) item.type);

        // Only type 1 writes day slots; any other type sends its byte followed by 63 zeros.
        if (item.type == 1) {
            // Days 1 to 7 are checked against weekDays in order, each filling its own 9-byte slot.
            for (int i = 1; i <= 7; i++) {
                byte[] bytes = new byte[9];
                    if (item.weekDays != null && item.weekDays.contains(i)) {
                        bytes[0] = (byte) item.strategy;
                        bytes[1] = (byte) item.hour;
                        bytes[2] = (byte) item.minute;

                        // 0 is replaced by 0xffff and stored back into item, so the caller's
                        // object keeps 0xffff afterwards.
                        if (item.chargeMaxTime == 0) {
                            item.chargeMaxTime = 0xffff;
                        }
                        bytes[3] = (byte) (item.chargeMaxTime >> 8);
                        bytes[4] = (byte) (item.chargeMaxTime % 256);
                        int val;
                        if (item.chargeMaxPower == 0 || item.chargeMaxPower == 0xffff) {
                            val = 0xffff;
                        } else {
                            // Power and price are scaled by 100 into 16 bits, e.g. 7.5 becomes
                            // 750, sent as 0x02 0xEE. Inputs of 0 or 0xffff both send 0xffff.
                            val = (int) (item.chargeMaxPower * 100);
                        }
                        bytes[5] = (byte) (val >> 8);
                        bytes[6] = (byte) (val % 256);
                        if (item.chargeMaxPrice == 0 || item.chargeMaxPrice == 0xffff) {
                            val = 0xffff;
                        } else {
                            val = (int) (item.chargeMaxPrice * 100);
                        }
                        bytes[7] = (byte) (val >> 8);
                        bytes[8] = (byte) (val % 256);
                    } else {
                        // An unselected day sends 1 in its first byte and zeros in the other
                        // eight.
                        bytes[0] = (byte) 1;
                    }
                    bb.put(bytes);
            }
        }
        return buildFrame(item.serialNo, item.pwd, 0x810E, bb.array());
    }

    public static byte[] buildRemoteUpgrade(RemoteUpgrade remoteUpgrade) {
        // Three big-endian ints take 12 bytes, leaving 4 for the version bytes.
        ByteBuffer bb = ByteBuffer.allocate(16);
        byte[] versionTemp = c_2.a(c_2.a(String.valueOf(remoteUpgrade.version)), 0, 3);
        bb.put(versionTemp);
        bb.putInt( remoteUpgrade.binLength);
        bb.putInt( remoteUpgrade.packageLength);
        bb.putInt( remoteUpgrade.packageCount);
        byte[] data = bb.array();
        return buildFrame(remoteUpgrade.serialNo, remoteUpgrade.pwd, 0x8150, data);
    }

    public static byte[] buildUpgradePackage(RemoteUpgradePackage remoteUpgradePackage) {
        // Returns null instead of a frame when there is no package data to send.
        if (remoteUpgradePackage == null || TextUtils.isEmpty(remoteUpgradePackage.packageData)) {
            return null;
        }
        byte[] content = Base64.decode(remoteUpgradePackage.packageData, Base64.DEFAULT);
        ByteBuffer bb = ByteBuffer.allocate(16 + content.length);
        byte[] versionTemp = c_2.a(c_2.a(String.valueOf(remoteUpgradePackage.version)), 0, 3);
        bb.put(versionTemp);
        // packageLength is overwritten with the decoded size so the header field matches the bytes
        // actually sent; this changes the caller's object.
        if (content.length != remoteUpgradePackage.packageLength) {
            remoteUpgradePackage.packageLength = content.length;
        }
        bb.putInt( remoteUpgradePackage.packageLength);
        bb.putInt(remoteUpgradePackage.packageIndex);
        bb.put(content);
        byte[] data = bb.array();
        return buildFrame(remoteUpgradePackage.serialNo, remoteUpgradePackage.pwd, 0x8151, data);
    }

}
