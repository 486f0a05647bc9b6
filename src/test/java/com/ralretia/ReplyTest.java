/*
 * Checks how the app decodes each kind of charger reply that arrives over Wi-Fi. Before each test,
 * a fresh FlutterSide and a loopback Charger exchange a heartbeat so the app knows the charger.
 * reply clears the receive list, sends one frame, waits for the event with that command and checks
 * the fields every reply shares. Data arrays are built with ByteBuffer, big-endian, so their
 * offsets show the layout the decoder reads.
 */
package com.ralretia;

import static com.ralretia.FlutterSide.RECEIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replies from a charger over Wi-Fi, a frame of each layout, decoded for Flutter on
 * com.ralretia.data/receive.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {

    private FlutterSide flutter;

    private Charger charger;

    @Before
    public void start() throws Exception {
        flutter = new FlutterSide(null);
        charger = new Charger(WifiTest.SERIAL);
        // heardFrom returns null when no online status arrives within 5 s, so an unknown charger
        // fails here.
        assertNotNull(WifiTest.heardFrom(flutter, charger));
    }

    @After
    public void stop() {
        charger.close();
        flutter.close();
    }

    private Map<String, Object> reply(int cmd, byte[] data) throws Exception {
        // Cleared first, so an event from an earlier reply with the same command cannot match.
        flutter.events.get(RECEIVE).clear();
        charger.send(cmd, data);
        Map<String, Object> reply = flutter.await(RECEIVE, e -> e.get("cmd").equals(cmd));
        assertNotNull("no reply to " + Integer.toHexString(cmd), reply);
        assertEquals(WifiTest.SERIAL, reply.get("serialNo"));
        // connectType 2 marks a reply that came over Wi-Fi, and msg is empty on every reply
        // checked here.
        assertEquals(2, reply.get("connectType"));
        assertEquals("", reply.get("msg"));
        return reply;
    }

    /** The reply's values under the keys that expected names. */
    private void assertReply(Map<String, Object> expected, int cmd, byte[] data) throws Exception {
        Map<String, Object> reply = reply(cmd, data);
        Map<String, Object> actual = new HashMap<>();
        for (String key : expected.keySet()) {
            actual.put(key, reply.get(key));
        }
        assertEquals(expected, actual);
    }

    @Test
    public void statusRepliesAreDecoded() throws Exception {
        // Status 0, then 00 00 01 00 as a big-endian int: 256 for time.
        assertReply(Map.of("status", 0, "time", 256), 0x0101, new byte[]{0, 0, 0, 1, 0});
        assertReply(Map.of("status", 1, "time", 256), 0x0101, new byte[]{1, 0, 0, 1, 0});
        assertReply(Map.of("status", 2), 0x0102, new byte[]{2});
        assertReply(Map.of("status", 0, "temp", 25), 0x0112, new byte[]{0, 25});
        assertReply(Map.of("status", 1), 0x0155, new byte[]{1});
        // For 0x010c the byte does not pass straight through: 2 reads as status 0, and 1 as status
        // 2.
        assertReply(Map.of("status", 0), 0x010c, new byte[]{2});
        assertReply(Map.of("status", 2), 0x010c, new byte[]{1});
        assertReply(Map.of("status", 0, "action", 5), 0x010d, new byte[]{0, 5});
        assertReply(Map.of("status", 3), 0x0152, new byte[]{3});
        assertReply(Map.of("lineId", 1, "reservationResult", 0, "startResult", 1, "errorReason", 0, "maxElectricity", 16),
                0x0007, new byte[]{1, 0, 1, 0, 16});
        assertReply(Map.of("lineId", 1, "stopResult", 1, "failReason", 3), 0x0008, new byte[]{1, 1, 3});
        assertReply(Map.of("lineId", 1, "totalCount", 10, "sentCount", 4, "remainCount", 6), 0x000b,
                ByteBuffer.allocate(13).put((byte) 1).putInt(10).putInt(4).putInt(6).array());
    }

    @Test
    public void deviceDescriptionsAreDecoded() throws Exception {
        // Hardware version in bytes 0 to 15 and software version in 16 to 31, each read back as 32
        // hex digits with its zeros; feature is the int at 32 and supportNew is byte 36.
        byte[] version = ByteBuffer.allocate(37).put(new byte[]{0x11, 0x2A}).position(16).put((byte) 0x20)
                .position(32).putInt(5).put((byte) 1).array();
        assertReply(Map.of("hardwareVersion", "112A" + "00".repeat(14), "softwareVersion", "20" + "00".repeat(15),
                "feature", 5, "supportNew", 1), 0x0106, version);
        // The name takes 32 zero-padded bytes after the status, and the padding is gone from the
        // decoded name.
        assertReply(Map.of("status", 0, "name", "ACP#Home"), 0x0108, ByteBuffer.allocate(33).put((byte) 0).put(Charger.text("ACP#Home", 32)).array());
        // 1 + 48 + 4 + 1 + 16 = 70: type, three 16-byte texts, power as an int, current as one
        // byte, and the hotline text.
        byte[] info = ByteBuffer.allocate(70).put((byte) 1).put(Charger.text("Brand", 16)).put(Charger.text("Model", 16)).put(Charger.text("HW1", 16))
                .putInt(7000).put((byte) 220).put(Charger.text("400123", 16)).array();
        assertReply(Map.of("type", 1, "brand", "Brand", "model", "Model", "hardwareVersion", "HW1", "outputPower", 7000,
                "outputElectricity", 220, "hotLine", "400123"), 0x0001, info);
        // The version bytes 1, 2, 3, 4 come out as 1020304.
        assertReply(Map.of("version", 1020304, "packageLength", 300, "packageIndex", 2), 0x0151,
                ByteBuffer.allocate(12).put(new byte[]{1, 2, 3, 4}).putInt(300).putInt(2).array());
    }

    @Test
    public void chargingDataIsDecodedAndScaled() throws Exception {
        // Voltage 2305 reads as 230.5 and the last short 2310 as 231.0, both divided by 10;
        // current 1600 gives 16.0 and amount 1234 gives 12.34, both divided by 100. errorInfo is
        // the bits of 05 80.
        ByteBuffer realtime = ByteBuffer.allocate(33).put((byte) 1).putShort((short) 2305).putShort((short) 1600).putInt(7000)
                .putInt(1234).put(new byte[]{0x52, 0x08, 0, (byte) 0xFF, 0, 1, 1, 2, 0x05, (byte) 0x80, 0, 0}).putShort((short) 2310);
        Map<String, Object> data = reply(0x0004, realtime.array());
        assertEquals(230.5f, (Float) data.get("currentVoltage"), 0.001f);
        assertEquals(16.0f, (Float) data.get("currentElectricity"), 0.001f);
        assertEquals(12.34f, (Float) data.get("currentAmount"), 0.001f);
        assertEquals(10.0f, (Float) data.get("innerTemp"), 0.001f);
        assertEquals(-1.0f, data.get("outerTemp"));
        assertEquals("0000010110000000", data.get("errorInfo"));
        assertEquals(231.0f, (Float) data.get("bVoltage"), 0.001f);

        // 74 bytes with shorts 60, 1250 and 0xFFFF after the charge id; 1250 scales to 12.5, while
        // 0xFFFF comes through unscaled as 65535.
        ByteBuffer port = ByteBuffer.allocate(74).put(new byte[]{1, 2}).put(Charger.text("0123456789abcdef", 16)).put(new byte[]{1, 2})
                .putShort((short) 60).putShort((short) 1250).putShort((short) 0xFFFF);
        Map<String, Object> status = reply(0x0005, port.array());
        assertEquals("0123456789abcdef", status.get("chargeId"));
        assertEquals(12.5f, (Float) status.get("chargeParam2"), 0.001f);
        assertEquals(65535f, status.get("chargeParam3"));

        // The shorts 60, 1500 and 250 sit at 61, 63 and 65; 1500 gives 15.0 and 250 gives 2.5,
        // both divided by 100.
        ByteBuffer record = ByteBuffer.allocate(97).putInt(3).putInt(1).put(new byte[]{0, 1}).position(58)
                .put(new byte[]{0, 1, 2}).putShort((short) 60).putShort((short) 1500).putShort((short) 250);
        Map<String, Object> charge = reply(0x000c, record.array());
        assertEquals(3, charge.get("totalCount"));
        assertEquals(15.0f, (Float) charge.get("chargeParam2"), 0.001f);
        assertEquals(2.5f, (Float) charge.get("chargeParam3"), 0.001f);
    }

    /** A 470-byte frame, with its kWh and fee tables: its length and its checksum take both bytes. */
    @Test
    public void chargeRecordIsDecodedWithItsTables() throws Exception {
        // Charge id at 33, params at 52, 54 and 56, then at 95 the count 30, 30 kWh shorts and
        // three tables of 48 shorts: 97 + 60 + 288 fills the 445 bytes exactly.
        ByteBuffer record = ByteBuffer.allocate(445).put((byte) 1).put(Charger.text("0123456789abcdef", 16)).position(33)
                .put(Charger.text("fedcba9876543210", 16)).position(52).putShort((short) 60).putShort((short) 1500).putShort((short) 250)
                .position(95).putShort((short) 30);
        for (int i = 0; i < 30; i++) {
            // Each value is its base plus its slot, so an assertion can tell which slot a decoded
            // number came from.
            record.putShort((short) (32000 + i));
        }
        for (int base : new int[]{32000, 32100, 32200}) {
            for (int i = 0; i < 48; i++) {
                record.putShort((short) (base + i));
            }
        }
        Map<String, Object> charge = reply(0x0009, record.array());
        assertEquals("fedcba9876543210", charge.get("chargeId"));
        assertEquals(60, charge.get("chargeParam1"));
        assertEquals(15.0f, (Float) charge.get("chargeParam2"), 0.001f);
        assertEquals(2.5f, (Float) charge.get("chargeParam3"), 0.001f);
        assertEquals(30, charge.get("logKWLength"));
        List<?> logKW = (List<?>) charge.get("logKW");
        assertEquals(List.of(32000, 32029), List.of(logKW.get(0), logKW.get(29)));
        List<?> fees = (List<?>) charge.get("logChargeData");
        // logChargeData pairs the three tables slot by slot: slot 0 takes 32000, 32100 and 32200.
        assertEquals(Map.of("kwh", 32000, "chargeFee", 32100, "serviceFee", 32200), fees.get(0));
        assertEquals(Map.of("kwh", 32047, "chargeFee", 32147, "serviceFee", 32247), fees.get(47));
    }

    @Test
    public void frameWithAWrongChecksumGivesNothing() throws Exception {
        // The third byte from the end is the checksum's low byte, so bumping it breaks the 0x0008
        // frame; the valid 0x0007 frame sent next shows the app still reads after the bad one.
        byte[] frame = Charger.frame(WifiTest.SERIAL, 0x0008, new byte[]{1, 1, 3});
        frame[frame.length - 3]++;
        charger.send(frame);
        reply(0x0007, new byte[]{1, 0, 1, 0, 16});
        flutter.run(200);
        // Only the 0x0007 event may be on the list, so the bad frame produced nothing.
        assertEquals(List.of(0x0007), flutter.events.get(RECEIVE).stream().map(e -> ((Map<?, ?>) e).get("cmd")).toList());
    }
}
