/*
 * Turns each decoded device reply into a flat key/value map and pushes it to the Flutter side.
 * handleResponse switches on the command code and either builds a small map inline or calls one of
 * the private parse methods, each of which reads fields at fixed byte offsets of the payload.
 * Every non-null map then gets the shared keys cmd, status, msg, serialNo and connectType, a copy
 * is logged as JSON with any password masked, and the original goes to FlutterDeviceBridge. The
 * class holds no state, so calls for different devices do not affect each other.
 */
package com.ralretia.protocol;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.ralretia.FlutterDeviceBridge;
import com.inuker.bluetooth.library.n.a_2;
import com.inuker.bluetooth.library.n.c_2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every method is static and builds a fresh HashMap per call, so nothing is shared between calls.
 */
public class DeviceResponseParser {

    /**
     * Dispatches on cmd, where several codes share one parser (0x0001/0x0002, 0x0004/0x000d,
     * 0x0005/0x0006, 0x0009/0x000a, 0x0150/0x0152/0x0153). No length check is made before fixed
     * indices are read, so a payload shorter than a branch expects raises
     * ArrayIndexOutOfBoundsException out of this method and nothing is forwarded.
     */
    public static void handleResponse(int cmd, int connectType, String serialNo, byte[] data) {
        HashMap<String, Object> ret = null;

        switch (cmd) {
            case 0x0101: {
                ret = new HashMap<>();
                // status is only written here when the first byte is 0; any other value leaves it
                // unset so the common step below can fill in 1.
                if (ByteUtils.byteToInt(data[0]) == 0x00) {
                    ret.put("status", 0);
                }
                ret.put("time", ByteUtils.bytesToInt32(c_2.a(data, 1, 4)));
            }
            break;
            // 设置密码
            case 0x0102: {

                int result = ByteUtils.byteToInt(data[0]);
                ret = new HashMap<>();
                ret.put("status", result);
                String desc = result == 1 ? "成功" : "失败";
                a_2.c(String.format(" 设置密码：%s  ", desc));
            }
            break;
            // 版本信息
            case 0x0106: {
                String hardwareVersion = c_2.a(c_2.a(data, 0, 15));
                String softwareVersion = c_2.a(c_2.a(data, 16, 31));
                int feature = ByteUtils.bytesToInt32(c_2.a(data, 32, 35));
                // supportNew is optional: a 36-byte payload has no index 36, so the key is sent as
                // 0 rather than reading past the end.
                int supportNew = data.length > 36 ? ByteUtils.byteToInt(data[36]) : 0;
                ret = new HashMap<>();
                ret.put("hardwareVersion", hardwareVersion);
                ret.put("softwareVersion", softwareVersion);
                ret.put("feature", feature);
                ret.put("supportNew", supportNew);
                a_2.c(String.format(" hardwareVersion：%s softwareVersion: %s, feature: %d ",
                        hardwareVersion, softwareVersion, feature));
            }
            break;
            // 设备名称
            case 0x0108: {
                ret = parseDeviceName(data);
            }
            break;
            // wifi 信息
            case 0x010a: {
                ret = parseWifiInfo(data);
            }
            break;
            // 温度
            case 0x0112: {
                ret = new HashMap<>();
                if (ByteUtils.byteToInt(data[0]) == 0x00) {
                    ret.put("status", 0);
                }
                ret.put("temp", ByteUtils.byteToInt(data[1]));
            }
            break;
            // 通信密码
            case 0x0155: {
                ret = new HashMap<>();
                int result = ByteUtils.byteToInt(data[0]);
                ret.put("status", result);
                String desc = String.format(" 数据：%s  ",
                        result == 1 ? "已经恢复为出厂密码“123456”，请 重试" : "通信密码错误");
                a_2.c(desc);
            }
            break;
            // 设备基本信息
            case 0x0001:
            case 0x0002: {
                ret = parseDeviceInfo(data);
            }
            break;
            case 0x0003: {
                // Gives an empty map on purpose, so the reply still reaches Flutter carrying only
                // the common keys added after the switch.
                ret = new HashMap<>();
            }
            break;
            // 实时数据
            case 0x0004:
            case 0x000d: {
                ret = parseRealtimeData(data);
            }
            break;
            // 充电口状态
            case 0x0005:
            case 0x0006: {
                ret = parsePortStatus(data);
            }
            break;
            // 启动充电结果
            case 0x0007: {
                ret = parseStartChargeResult(data);
            }
            break;
            // 停止充电结果
            case 0x0008: {
                ret = parseStopChargeResult(data);
            }
            break;
            // 充电记录
            case 0x0009:
            case 0x000a: {
                ret = parseChargeRecord(data);
            }
            break;
            // 充电记录数量
            case 0x000b: {
                int lineId = ByteUtils.byteToInt(data[0]);
                int totalCount = ByteUtils.bytesToInt(c_2.a(data, 1, 4));
                int sentCount = ByteUtils.bytesToInt(c_2.a(data, 5, 8));
                int remainCount = ByteUtils.bytesToInt(c_2.a(data, 9, 12));
                ret = new HashMap<>();
                ret.put("lineId", lineId);
                ret.put("totalCount", totalCount);
                ret.put("sentCount", sentCount);
                ret.put("remainCount", remainCount);
            }
            break;
            case 0x000c: {
                ret = parseChargeStatus(data);
            }
            break;
            case 0x010c: {
                ret = new HashMap<>();
                // Worked values: a device byte of 0 is sent as 1, 1 as 2, 2 as 0 and 3 as 4.
                int status = ByteUtils.byteToInt(data[0]);
                // 设备返回 2 时记为 0，其余值加 1
                ret.put("status", status == 2 ? 0 : status + 1);
            }
            break;
            case 0x010d: {
                ret = new HashMap<>();
                int status = ByteUtils.byteToInt(data[0]);
                int action = ByteUtils.byteToInt(data[1]);
                // As with 0x0101, only a zero status is written; a non-zero byte is dropped and
                // replaced by the default of 1.
                if (status == 0x00) {
                    ret.put("status", status);
                }
                ret.put("action", action);
            }
            break;
            // 充电策略
            case 0x010e: {
                ret = parseChargeStrategy(data);
            }
            break;
            case 0x0150:
            case 0x0152:
            case 0x0153: {
                ret = new HashMap<>();
                // Unlike most branches, the raw first byte is sent as status whatever its value,
                // so the default below never applies to these three codes.
                ret.put("status", ByteUtils.byteToInt(data[0]));
            }
            break;
            // 升级包信息
            case 0x0151: {
                ret = parseUpgradeHeader(data);
            }
            break;
            default:
                break;
        }

        // An unknown cmd reaches the default branch with ret still null, so nothing is logged or
        // sent for it.
        if (ret != null) {
            ret.put("cmd", cmd);
            // Map.putIfAbsent exists only from API 24, so on older Android versions a reply whose
            // branch set no status reaches Flutter with no status key at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ret.putIfAbsent("status", 1);
            }
            // These puts overwrite any same-named key a parser produced; none of the parsers here
            // use msg, serialNo or connectType.
            ret.put("msg", "");
            ret.put("serialNo", serialNo);
            ret.put("connectType", connectType);
            // 日志中不输出 wifi 密码
            HashMap<String, Object> logged = new HashMap<>(ret);
            if (logged.containsKey("password")) {
                logged.put("password", "******");
            }
            String msg = String.format(" 数据：%s  ", JSON.toJSONString(logged));
            a_2.c(msg);
            // Forwarding happens after the log line, so a failure inside JSON.toJSONString would
            // stop the map from reaching Flutter.
            FlutterDeviceBridge.getInstance().notifyFlutter(ret);
        }
    }

    // cmd 0x07 启动充电结果
    private static HashMap<String, Object> parseStartChargeResult(byte[] data) {
        // Reads five single bytes at indices 0 to 4 and renames them for Flutter: index 1 becomes
        // reservationResult, index 2 startResult, index 3 errorReason.
        int lineId = ByteUtils.byteToInt(data[0]);
        int appResult = ByteUtils.byteToInt(data[1]);
        int processResult = ByteUtils.byteToInt(data[2]);
        int failReason = ByteUtils.byteToInt(data[3]);
        int maxElectricity = ByteUtils.byteToInt(data[4]);
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("lineId", lineId);
        ret.put("reservationResult", appResult);
        ret.put("startResult", processResult);
        ret.put("errorReason", failReason);
        ret.put("maxElectricity", maxElectricity);
        return ret;
    }

    // cmd 0x08 停止充电结果
    private static HashMap<String, Object> parseStopChargeResult(byte[] data) {
        // Three single bytes at indices 0 to 2; the payload needs at least 3 bytes.
        int lineId = ByteUtils.byteToInt(data[0]);
        int stopResult = ByteUtils.byteToInt(data[1]);
        int failReason = ByteUtils.byteToInt(data[2]);
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("lineId", lineId);
        ret.put("stopResult", stopResult);
        ret.put("failReason", failReason);
        return ret;
    }

    // cmd 0x010e 充电策略，每天 9 字节，共 7 天
    private static HashMap<String, Object> parseChargeStrategy(byte[] data) {
        // The loop reads index offset+9 for the last day, so with i = 6 it touches index 63 and
        // needs a 64-byte payload. Index offset+0 of each day is never read.
        HashMap<String, Object> ret = new HashMap<>();
        List<Integer> list = new ArrayList<>();
        int isOpen = 1;
        // The price, power, time, hour and minute keys are plain map entries, so each enabled day
        // overwrites the last one and only the values of the highest enabled day survive.
        for (int i = 0; i < 7; i++) {
            int offset = i * 9;
            // A day counts as enabled when its flag byte is anything but 1; for example, flags of
            // 0 on days 2 and 5 give weekDays [2, 5].
            int openDay = ByteUtils.byteToInt(data[offset + 1]);
            if (openDay != 0x01) {
                int hour = ByteUtils.byteToInt(data[offset + 2]);
                int minute = ByteUtils.byteToInt(data[offset + 3]);
                int time = ByteUtils.bytesToUnsignedInt(c_2.a(data, offset + 4, offset + 5));
                int maxElec = ByteUtils.bytesToUnsignedInt(c_2.a(data, offset + 6, offset + 7));
                int price = ByteUtils.bytesToUnsignedInt(c_2.a(data, offset + 8, offset + 9));

                // 0xff is kept as the literal 255; any other raw value is in hundredths, so 1500
                // becomes 15.0.
                float priceF = price == 0xff ? 255 : price * 0.01f;
                float fixElec = maxElec == 0xff ? 255 : maxElec * 0.01f;

                // Locale.ROOT keeps the decimal separator a dot, which Float.parseFloat needs;
                // under a comma locale, format would give "15,00" and parsing would throw. "#.00"
                // rounds to two places, so 12.345 becomes 12.35 (half-even by default).
                DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                ret.put("chargeMaxPrice", Float.parseFloat(decimalFormat.format(priceF)));
                ret.put("chargeMaxPower", Float.parseFloat(decimalFormat.format(fixElec)));
                ret.put("chargeMaxTime", time);
                ret.put("hour", hour);
                ret.put("minute", minute);
                list.add(i + 1);
                // isOpen ends as the flag of the last enabled day, and stays 1 when no day is
                // enabled and weekDays is empty.
                isOpen = openDay;
            }
        }
        // strategy is sent even when no day passed the check, so Flutter always gets it alongside
        // a possibly empty weekDays list.
        ret.put("strategy", isOpen);
        ret.put("weekDays", list);
        return ret;
    }

    // cmd 0x0151 升级包信息
    public static HashMap<String, Object> parseUpgradeHeader(byte[] data) {
        HashMap<String, Object> ret = new HashMap<>();
        // Integer.valueOf throws NumberFormatException when the text built from indices 0 to 3 is
        // not a plain decimal number, and that exception leaves handleResponse.
        int version = Integer.valueOf(c_2.a(c_2.a(data, 0, 3)));
        int packageLength = ByteUtils.bytesToUnsignedInt(c_2.a(data, 4, 7));
        int packageIndex = ByteUtils.bytesToUnsignedInt(c_2.a(data, 8, 11));
        ret.put("version", version);
        ret.put("packageLength", packageLength);
        ret.put("packageIndex", packageIndex);
        return ret;
    }

    // cmd 0x01/0x02 设备基本信息
    private static HashMap<String, Object> parseDeviceInfo(byte[] data) {
        HashMap<String, Object> ret = new HashMap<>();
        // Fixed layout: one count byte, then three 16-byte text fields at 1, 17 and 33, a 4-byte
        // power at 49, one byte at 53 and a 16-byte phone field at 54, so the payload needs 70
        // bytes.
        int outputNum = ByteUtils.byteToInt(data[0]);
        String brand = new String(c_2.c(c_2.a(data, 1, 16)));
        String model = new String(c_2.c(c_2.a(data, 17, 32)));
        String hardVer = new String(c_2.c(c_2.a(data, 33, 48)));
        int outputPower = ByteUtils.bytesToInt32(c_2.a(data, 49, 52));
        int outputElectricity = ByteUtils.byteToInt(data[53]);
        String deviceServicePhone = new String(c_2.c(c_2.a(data, 54, 69)));
        ret.put("type", outputNum);
        ret.put("brand", brand);
        ret.put("model", model);
        ret.put("hardwareVersion", hardVer);
        ret.put("outputPower", outputPower);
        ret.put("outputElectricity", outputElectricity);
        ret.put("hotLine", deviceServicePhone);
        return ret;
    }

    // cmd 0x0c 充电记录（带总数和当前序号）
    public static HashMap<String, Object> parseChargeStatus(byte[] data) {
        HashMap<String, Object> ret = new HashMap<>();
        // After an 8-byte prefix of two counters and a result byte at index 8, the fields match
        // parseChargeRecord shifted by 9 bytes (lineId at 9 instead of 0, stopReason at 67 instead
        // of 58), and they use the same key names, up to chargePower at 93 to 96.
        int totalCount = ByteUtils.bytesToInt(c_2.a(data, 0, 3));
        int currentCount = ByteUtils.bytesToInt(c_2.a(data, 4, 7));
        int cmdResult = ByteUtils.byteToInt(data[8]);
        int lineId = ByteUtils.byteToInt(data[9]);
        String startUserId = new String(c_2.a(data, 10, 25));
        String stopUserId = new String(c_2.a(data, 26, 41));
        String chargeId = new String(c_2.a(data, 42, 57));
        int hasReservation = ByteUtils.byteToInt(data[58]);
        int startType = ByteUtils.byteToInt(data[59]);
        int chargeType = ByteUtils.byteToInt(data[60]);
        int chargeParam1 = ByteUtils.bytesToInt(c_2.a(data, 61, 62));
        int param2 = ByteUtils.bytesToInt(c_2.a(data, 63, 64));
        // Same sentinel rule as the strategy parser: a raw 0xff stays 255, otherwise 250 becomes
        // 2.5.
        float chargeParam2 = param2 == 0xff ? 255 : param2 * 0.01f;
        int param3 = ByteUtils.bytesToInt(c_2.a(data, 65, 66));
        float chargeParam3 = param3 == 0xff ? 255 : param3 * 0.01f;
        int stopReason = ByteUtils.byteToInt(data[67]);
        int hasStopCharge = ByteUtils.byteToInt(data[68]);
        int reservationDate = ByteUtils.bytesToInt(c_2.a(data, 69, 72));
        int startDate = ByteUtils.bytesToInt(c_2.a(data, 73, 76));
        int stopDate = ByteUtils.bytesToInt(c_2.a(data, 77, 80));
        int chargedTime = ByteUtils.bytesToInt(c_2.a(data, 81, 84));
        // Only chargePower is scaled by 0.01 here; the start and stop readings are passed through
        // as raw integers, unlike in parseChargeRecord.
        int chargeStartPower = ByteUtils.bytesToInt(c_2.a(data, 85, 88));
        int chargeStopPower = ByteUtils.bytesToInt(c_2.a(data, 89, 92));
        float chargePower = ByteUtils.bytesToInt(c_2.a(data, 93, 96)) * 0.01f;

        ret.put("totalCount", totalCount);
        ret.put("currentCount", currentCount);
        ret.put("cmdResult", cmdResult);
        ret.put("lineId", lineId);
        ret.put("startUserId", startUserId);
        ret.put("stopUserId", stopUserId);
        ret.put("chargeId", chargeId);
        ret.put("hasReservation", hasReservation);
        ret.put("startType", startType);
        ret.put("chargeType", chargeType);
        ret.put("chargeParam1", chargeParam1);
        ret.put("chargeParam2", chargeParam2);
        ret.put("chargeParam3", chargeParam3);
        ret.put("stopReason", stopReason);
        ret.put("hasStopCharge", hasStopCharge);
        ret.put("reservationDate", reservationDate);
        ret.put("startDate", startDate);
        ret.put("stopDate", stopDate);
        ret.put("chargedTime", chargedTime);
        ret.put("chargeStartPower", chargeStartPower);
        ret.put("chargeStopPower", chargeStopPower);
        ret.put("chargePower", chargePower);

        return ret;
    }

    // cmd 0x0108 设备名称
    private static HashMap<String, Object> parseDeviceName(byte[] data) {
        // A status byte followed by the name at indices 1 to 32, and the status key is written
        // only when the byte is 0.
        int status = ByteUtils.byteToInt(data[0]);
        byte[] byteName = c_2.a(data,1,32);
        String name = new String(c_2.c(byteName));
        HashMap<String, Object> ret = new HashMap<>();
        if (status == 0x00) {
            ret.put("status", status);
        }
        ret.put("name", name);
        return ret;
    }

    // cmd 0x010a wifi 信息
    private static HashMap<String, Object> parseWifiInfo(byte[] data) {
        int status = ByteUtils.byteToInt(data[0]);
        byte[] byteSSID = c_2.a(data,1,16);
        String ssid = new String(c_2.c(byteSSID));

        byte[] bytePsd = c_2.a(data,17,32);
        String psd = new String(c_2.c(bytePsd));

        String ip = String.format("%d.%d.%d.%d",data[33] & 0xff,data[34] & 0xff,data[35] & 0xff,data[36] & 0xff);
        // The port comes from indices 39 and 40; indices 37 and 38 are not read.
        int port = ByteUtils.bytesToInt(c_2.a(data,39,40));

        HashMap<String, Object> ret = new HashMap<>();
        if (status == 0x00) {
            ret.put("status", status);
        }
        ret.put("ssid", ssid);
        ret.put("password", psd);ret.put("ip", ip);
        ret.put("port", port);

        return ret;
    }

    // cmd 0x05/0x06 充电口状态
    private static HashMap<String, Object> parsePortStatus(byte[] data) {
        // Reads up to index 73, so the payload needs 74 bytes. The text fields at 2 and 30 are
        // built from the raw bytes with the platform default charset, without the c_2.c step the
        // name parsers apply.
        int outputPortNumber = ByteUtils.byteToInt(data[0]);
        int portStatus = ByteUtils.byteToInt(data[1]);
        String chargeId = new String(c_2.a(data, 2, 17));
        int mode = ByteUtils.byteToInt(data[18]);
        int chargeType = ByteUtils.byteToInt(data[19]);
        int fixTime = ByteUtils.bytesToUnsignedInt(c_2.a(data, 20, 21));
        int fixElec = ByteUtils.bytesToUnsignedInt(c_2.a(data, 22, 23));
        // Here the sentinel is the 16-bit 0xffff, which is kept as 65535.0; any other value is in
        // hundredths, so 2550 becomes 25.5.
        float fixElecF = fixElec == 0xffff ? 0xffff : fixElec * 0.01f;
        int fixPrice = ByteUtils.bytesToUnsignedInt(c_2.a(data, 24, 25));
        float fixPriceF = fixPrice != 0xffff ? fixPrice * 0.01f : 0xffff;
        int appointmentTime = ByteUtils.bytesToInt32(c_2.a(data, 26, 29));
        String userID  = new String(c_2.a(data, 30, 45));
        int maxElec = ByteUtils.byteToInt(data[46]);
        int startDate = ByteUtils.bytesToInt(c_2.a(data, 47, 50));
        int chargedTime = ByteUtils.bytesToInt32(c_2.a(data, 51, 54));
        float chargeStartPower = ByteUtils.bytesToUnsignedInt(c_2.a(data, 55, 58)) * 0.01f;
        float chargeCurrentPower = ByteUtils.bytesToUnsignedInt(c_2.a(data, 59, 62)) * 0.01f;
        float chargePower = ByteUtils.bytesToUnsignedInt(c_2.a(data, 63, 66)) * 0.01f;
        // Price and fee go through bytesToInt instead of bytesToUnsignedInt, then are scaled by
        // 0.01 like the power readings.
        float chargePrice = ByteUtils.bytesToInt(c_2.a(data, 67, 70)) * 0.01f;
        int feeType = ByteUtils.byteToInt(data[71]);
        float chargeFee = ByteUtils.bytesToInt(c_2.a(data, 72, 73)) * 0.01f;
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("port", outputPortNumber);
        ret.put("currentState", portStatus);
        ret.put("chargeId", chargeId);
        ret.put("startType", mode);
        ret.put("chargeType", chargeType);
        ret.put("chargeParam1", fixTime);
        ret.put("chargeParam2", fixElecF);
        ret.put("chargeParam3", fixPriceF);
        ret.put("reservationDate", appointmentTime);
        ret.put("userId", userID);
        ret.put("maxElectricity", maxElec);
        ret.put("startDate", startDate);
        ret.put("chargedTime", chargedTime);
        ret.put("chargeStartPower", chargeStartPower);
        ret.put("chargeCurrentPower", chargeCurrentPower);
        ret.put("chargePower", chargePower);
        ret.put("chargePrice", chargePrice);
        ret.put("feeType", feeType);
        ret.put("chargeFee", chargeFee);
        return ret;

    }

    // cmd 0x04/0x0d 实时数据
    private static HashMap<String, Object> parseRealtimeData(byte[] data) {
        // Voltages are in tenths and currents in hundredths, so a raw voltage of 2200 becomes
        // 220.0 and a raw current of 1600 becomes 16.0.
        int lineId = ByteUtils.byteToInt(data[0]);
        float totalVoltage = ByteUtils.bytesToUnsignedInt(c_2.a(data, 1, 2)) * 0.1f;
        float totalCurrent = ByteUtils.bytesToUnsignedInt(c_2.a(data, 3, 4)) * 0.01f;
        int currentPower = ByteUtils.bytesToInt32(c_2.a(data, 5, 8));
        float currentAmount = ByteUtils.bytesToInt(c_2.a(data, 9, 12)) * 0.01f;
        // 温度：0xff 表示无效，否则减去 20000 偏移，单位 0.01
        byte[] gunTemp = c_2.a(data, 13,14);
        // The high byte is not masked, so a value of 0x80 or more sign-extends and gives a
        // negative raw number.
        int innerTempRaw = gunTemp[0] << 8 | (gunTemp[1] & 0xFF);
        // Worked example: bytes 52 08 give raw 21000, and (21000 - 20000) * 0.01 = 10.0; bytes 4E
        // 20 give exactly 0.0; bytes 00 FF give raw 0xff and are sent as -1.0.
        float innerTemp = innerTempRaw == 0xff ? -1.0f : (innerTempRaw - 20000) * 0.01f;

        byte[] gunTemp2 = c_2.a(data, 15,16);
        int outerTempRaw = gunTemp2[0] << 8 | (gunTemp2[1] & 0xFF);
        float outerTemp = outerTempRaw == 0xff ? -1.0f : (outerTempRaw - 20000) * 0.01f;
        int emergencyStatus = ByteUtils.byteToInt(data[17]);
        int gunStatus = ByteUtils.byteToInt(data[18]);
        int outputStatus = ByteUtils.byteToInt(data[19]);
        int currentState = ByteUtils.byteToInt(data[20]);
        // Each of the two bytes becomes 8 binary digits, left-padded with spaces that are turned
        // into zeros. For example, 0x05 and 0x80 give "0000010110000000", with the first byte's
        // bits first.
        String errorInfo = String.format("%8s%8s", Integer.toBinaryString(data[21] & 0xFF),Integer.toBinaryString(data[22] & 0xFF)).replace(' ','0');
        HashMap<String, Object> ret = new HashMap<>();
        // Phase B and C values (indices 25 to 32) appear only for longer payloads; otherwise
        // bVoltage and the other three keys are absent from the map, not zero.
        if (data.length > 25) {
            float totalVoltage2 = ByteUtils.bytesToUnsignedInt(c_2.a(data, 25, 26)) * 0.1f;
            float totalCurrent2 = ByteUtils.bytesToUnsignedInt(c_2.a(data, 27, 28)) * 0.01f;
            float totalVoltage3 = ByteUtils.bytesToUnsignedInt(c_2.a(data, 29, 30)) * 0.1f;
            float totalCurrent3 = ByteUtils.bytesToUnsignedInt(c_2.a(data, 31, 32)) * 0.01f;
            ret.put("bVoltage", totalVoltage2);
            ret.put("bElectricity", totalCurrent2);
            ret.put("cVoltage", totalVoltage3);
            ret.put("cElectricity", totalCurrent3);
        }
        ret.put("lineId", lineId);
        ret.put("errorInfo", errorInfo);
        ret.put("currentVoltage", totalVoltage);
        ret.put("currentElectricity", totalCurrent);
        ret.put("currentPower", currentPower);
        ret.put("currentAmount", currentAmount);
        ret.put("innerTemp", innerTemp);
        ret.put("outerTemp", outerTemp);
        ret.put("emergencyBtnState", emergencyStatus);
        ret.put("gunState", gunStatus);
        ret.put("outputState", outputStatus);
        ret.put("currentState", currentState);
        return ret;
    }

    // cmd 0x09/0x0a 充电记录
    private static HashMap<String, Object> parseChargeRecord(byte[] data) {

        // The three 16-byte text fields at 1, 17 and 33 keep their raw bytes, as in
        // parsePortStatus.
        int lineId = ByteUtils.byteToInt(data[0]);
        String startUserId = new String(c_2.a(data,1,16));
        String stopUserId = new String(c_2.a(data, 17,32));
        String chargeId = new String(c_2.a(data, 33,48));

        int isReserve = ByteUtils.byteToInt(data[49]);
        int startType = ByteUtils.byteToInt(data[50]);
        int chargeType = ByteUtils.byteToInt(data[51]);

        int chargeParam1 = ByteUtils.bytesToUnsignedInt(c_2.a(data, 52,53));
        // chargeParam3 starts at the sentinel 255.0 and is replaced only when the raw pair is not
        // 255.
        float chargeParam3 = 255.0f;
        float chargeParam2;
        int param2 = ByteUtils.bytesToUnsignedInt(c_2.a(data, 54,55));
        if (param2 == 255) {
            chargeParam2 = 255.0f;
        } else {
            // This field is in hundredths, so 1500 becomes 15.0. It is sent as chargeParam2, and
            // the pair at 56 and 57 as chargeParam3, as the port status sends them.
            chargeParam2 = param2 * 0.01f;
        }
        // For example, a raw 255 leaves 255.0, while 1999 becomes 19.99.
        int param3 = ByteUtils.bytesToUnsignedInt(c_2.a(data, 56, 57));
        if (param3 != 255) {
            chargeParam3 = param3 * 0.01f;
        }

        int endReason = ByteUtils.byteToInt(data[58]);

        int endConfirm = ByteUtils.byteToInt(data[59]);
        int appointmentTime = ByteUtils.bytesToUnsignedInt(c_2.a(data, 60, 63));
        int startTime = ByteUtils.bytesToInt32(c_2.a(data, 64, 67));
        int endTime = ByteUtils.bytesToInt32(c_2.a(data, 68, 71));
        int chargeTime = ByteUtils.bytesToUnsignedInt(c_2.a(data, 72, 75));
        float chargeStartPower = ByteUtils.bytesToInt32(c_2.a(data, 76,79)) * 0.01f;
        float chargeStopPower = ByteUtils.bytesToInt32(c_2.a(data, 80,83)) * 0.01f;
        float chargePower = ByteUtils.bytesToInt32(c_2.a(data, 84,87)) * 0.01f;
        float chargePrice = ByteUtils.bytesToUnsignedInt(c_2.a(data, 88,91)) * 0.01f;
        //费率类型
        int feeType = ByteUtils.byteToInt(data[92]);
        float price = ByteUtils.bytesToInt(c_2.a(data, 93,94)) * 0.01f;
        //长度
        int length = ByteUtils.bytesToInt(c_2.a(data, 95,96));

        List<Integer> logKW = new ArrayList<>();
        // The 30 two-byte readings begin at index 97, and the last pair is 155 and 156, so 157
        // bytes are needed; a shorter record sends an empty logKW.
        if (data.length>=157){
            for (int i=0;i<30;i++){
                int tpA = ByteUtils.bytesToInt(c_2.a(data, 97+i*2,98+i*2));
                logKW.add(tpA);
            }
        }
        List<HashMap<String,Object>> feeList = new ArrayList<>();
        // The 48 energy slots start at 157 and end with the pair 251 and 252, hence 253. The
        // charge-fee block follows at 253 and needs 349 bytes, and the service-fee block at 349
        // needs 445. A missing block leaves its fields at 0 in every slot.
        if (data.length>=253){
            for (int i=0;i< 48;i++){
                int power = ByteUtils.bytesToInt(c_2.a(data, 157+i*2,158+i*2));
                int chargeFee = 0;
                int serviceFee = 0;
                if (data.length >= 349) {
                    chargeFee = ByteUtils.bytesToInt(c_2.a(data, 253+i*2,254+i*2));
                }
                if (data.length >= 445) {
                    serviceFee = ByteUtils.bytesToInt(c_2.a(data, 349+i*2,350+i*2));
                }
                HashMap<String, Object> childMap = new HashMap<>();
                childMap.put("kwh", power);
                childMap.put("chargeFee", chargeFee);
                childMap.put("serviceFee", serviceFee);
                feeList.add(childMap);
            }
        }

        // Key names mirror parseChargeStatus and parsePortStatus, and chargePrice differs from
        // chargeFee: chargeFee carries the two-byte value read after feeType.
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("lineId", lineId);
        ret.put("startUserId", startUserId);
        ret.put("stopUserId", stopUserId);
        ret.put("chargeId", chargeId);
        ret.put("hasReservation", isReserve);
        ret.put("startType", startType);
        ret.put("chargeType", chargeType);
        ret.put("chargeParam1", chargeParam1);
        ret.put("chargeParam2", chargeParam2);
        ret.put("chargeParam3", chargeParam3);
        ret.put("stopReason", endReason);
        ret.put("hasStopCharge", endConfirm);
        ret.put("reservationDate", appointmentTime);
        ret.put("startDate", startTime);
        ret.put("stopDate", endTime);
        ret.put("chargedTime", chargeTime);
        ret.put("chargeStartPower", chargeStartPower);
        ret.put("chargeStopPower", chargeStopPower);
        ret.put("chargePower", chargePower);
        ret.put("chargePrice", chargePrice);
        ret.put("feeType", feeType);
        ret.put("chargeFee", price);
        ret.put("logKWLength", length);
        ret.put("logKW", logKW);
        ret.put("logChargeData", feeList);
        return ret;
    }

}
