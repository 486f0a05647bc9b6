package com.ralretia;

import static com.ralretia.FlutterSide.RECEIVE;
import static com.ralretia.FlutterSide.SEND;
import static com.ralretia.FlutterSide.STATUS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ralretia.time.TimeZoneConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Wi-Fi jobs, with a charger on this machine: finding chargers, Wi-Fi state, and the commands
 * that Flutter's calls send.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    static final String SERIAL = "1234567887654321";

    private FlutterSide flutter;

    private Charger charger;

    @Before
    public void start() throws Exception {
        flutter = new FlutterSide(null);
        charger = new Charger(SERIAL);
    }

    @After
    public void stop() {
        charger.close();
        flutter.close();
    }

    static Map<String, Object> status(String type, Charger charger, String status) {
        return Map.of("type", type, "host", "127.0.0.1", "serialNo", charger.serialNo, "status", status);
    }

    /** The charger makes itself known with a heartbeat reply. */
    static Map<String, Object> heardFrom(FlutterSide flutter, Charger charger) throws Exception {
        charger.send(0x0003, new byte[0]);
        return flutter.await(STATUS, status("2", charger, "1")::equals);
    }

    private Map<String, Object> args(Object... pairs) {
        Map<String, Object> args = new HashMap<>(Map.of("serialNo", SERIAL, "pwd", Charger.PWD));
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        return args;
    }

    /** Calls the method on com.ralretia.data/send; the frame that reaches the charger. */
    private Charger.Sent command(String method, Map<String, Object> args) throws Exception {
        flutter.call(SEND, method, args);
        Charger.Sent sent = charger.receive(3000);
        assertNotNull(method + " sent nothing", sent);
        return sent;
    }

    private void assertNothingSent(String method, Map<String, Object> args) throws Exception {
        flutter.call(SEND, method, args);
        assertNull(charger.receive(500));
    }

    private static void assertFrame(Charger.Sent sent, String pwd, int cmd, byte[] data) {
        assertEquals(SERIAL, sent.serialNo());
        assertEquals(pwd, sent.pwd());
        assertEquals(cmd, sent.cmd());
        assertArrayEquals(data, sent.data());
    }

    @Test
    public void chargerIsFoundByItsFrameAndReportedOfflineAfter15sOfSilence() throws Exception {
        try (Charger other = new Charger("1000000000000002")) {
            assertNotNull(heardFrom(flutter, charger));
            // a datagram too short for a frame is no charger, whatever the one before it held
            other.send(new byte[10]);
            flutter.run(300);
            assertEquals(1, flutter.events.get(STATUS).size());
            Thread.sleep(15_200);
            assertNotNull(heardFrom(flutter, other));
            assertNotNull(flutter.await(STATUS, status("2", charger, "-1")::equals));

            charger.send(0x0003, new byte[0]);
            assertNotNull(flutter.await(STATUS, e -> flutter.count(STATUS, status("2", charger, "1")) == 2));
            // listening stops: only a charger silent for over 15 s is reported offline
            flutter.close();
            flutter.run(300);
            assertTrue(flutter.events.get(STATUS).stream().noneMatch(status("2", other, "-1")::equals));
            flutter = new FlutterSide(null);
        }
    }

    @Test
    public void wifiOffStopsListeningAndAConnectedNetworkStartsItAgain() throws Exception {
        assertNotNull(heardFrom(flutter, charger));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        flutter.run(300);
        flutter.events.get(STATUS).clear();
        charger.send(0x0003, new byte[0]);
        flutter.run(500);
        assertEquals(List.of(), flutter.events.get(STATUS));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        flutter.run(100);
        assertNotNull(heardFrom(flutter, charger));
    }

    @Test
    public void logInAndHandshakeReachAKnownChargerOnly() throws Exception {
        assertNothingSent("login", args());
        assertNotNull(heardFrom(flutter, charger));
        // header 06 01, the length of the whole frame, the sum of all bytes before it, tail 00 00
        assertArrayEquals(Charger.frame(SERIAL, 0x8001, new byte[]{1}), command("login", args()).frame);
        assertNothingSent("login", args("pwd", ""));

        flutter.call(SEND, "setEnv", args());
        Map<Integer, byte[]> handshake = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            Charger.Sent sent = charger.receive(3000);
            handshake.put(sent.cmd(), sent.data());
        }
        assertArrayEquals(new byte[]{2, 0}, handshake.get(0x8112));
        ByteBuffer sync = ByteBuffer.wrap(handshake.get(0x8101));
        assertEquals(1, sync.get());
        long now = System.currentTimeMillis();
        long local = (now + TimeZone.getDefault().getOffset(now) - 8 * 3_600_000) / 1000;
        assertEquals(local, sync.getInt(), 5);
        // daylight saving counts on both sides: noon summer time in Berlin is 10:00 UTC
        Date summer = new Date(1_720_000_000_000L);
        assertEquals(summer.getTime() - 7_200_000, TimeZoneConverter.convert(summer,
                TimeZone.getTimeZone("Europe/Berlin"), TimeZone.getTimeZone("UTC")).getTime());

        assertFrame(command("getDeviceVersion", args()), Charger.PWD, 0x8106, new byte[0]);
    }

    @Test
    public void chargingCommandsCarryTheChargeAndItsTime() throws Exception {
        assertNotNull(heardFrom(flutter, charger));
        Charger.Sent start = command("chargeStart", args("lineId", 1, "chargeId", "0123456789abcdef",
                "startType", 1, "chargeType", 2, "param1", 60, "param2", 1500, "maxElectricity", 16));
        assertEquals(0x8007, start.cmd());
        byte[] data = start.data();
        assertEquals(47, data.length);
        assertEquals(1, data[0]);
        assertEquals(System.currentTimeMillis(), Long.parseLong(new String(data, 1, 16, StandardCharsets.US_ASCII)), 10_000);
        assertEquals("0123456789abcdef", new String(data, 17, 16, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{1, 2, 0, 60, 0x05, (byte) 0xDC, 0, (byte) 0xFF, 16}, Arrays.copyOfRange(data, 38, 47));

        Charger.Sent stop = command("chargeStop", args("lineId", 2));
        assertEquals(0x8008, stop.cmd());
        assertEquals(2, stop.data()[0]);
        assertEquals(System.currentTimeMillis(), Long.parseLong(new String(stop.data(), 1, 16, StandardCharsets.US_ASCII)), 10_000);
    }

    @Test
    public void recordCommandsAskForTheChargeTheyName() throws Exception {
        assertNotNull(heardFrom(flutter, charger));
        ByteBuffer record = ByteBuffer.allocate(18).put((byte) 1).put(Charger.text("0123456789abcdef", 16)).put((byte) 1);
        assertFrame(command("localChargeRecord", args("lineId", 1, "chargeId", "0123456789abcdef", "status", 1)),
                Charger.PWD, 0x800A, record.array());
        assertFrame(command("requestHistoryChargeRecordDetail", args("lineId", 1, "id", 7)),
                Charger.PWD, 0x800C, new byte[]{1, 0, 0, 0, 7});
    }

    @Test
    public void settingsAreSentInTheLayoutThatTheirRepliesAreReadIn() throws Exception {
        assertNotNull(heardFrom(flutter, charger));
        Charger.Sent wifi = command("setWifiInfo", args("type", 1, "ssid", "home",
                "password", "0123456789abcdef", "ip", "127.0.0.1", "port", 0));
        ByteBuffer bind = ByteBuffer.allocate(41).put((byte) 1).put(Charger.text("home", 16)).put(Charger.text("0123456789abcdef", 16))
                .put(new byte[]{127, 0, 0, 1, 0, 0}).putShort((short) 28376);
        assertFrame(wifi, Charger.PWD, 0x810A, bind.array());
        charger.send(0x010a, wifi.data());
        Map<String, Object> wifiInfo = flutter.await(RECEIVE, e -> e.get("cmd").equals(0x010a));
        assertEquals(Map.of("ssid", "home", "password", "0123456789abcdef", "ip", "127.0.0.1", "port", 28376),
                Map.of("ssid", wifiInfo.get("ssid"), "password", wifiInfo.get("password"), "ip", wifiInfo.get("ip"), "port", wifiInfo.get("port")));
        // a longer name or password fills its 16 bytes
        byte[] longer = command("setWifiInfo", args("type", 1, "ssid", "home-network-5ghz",
                "password", "0123456789abcdefgh", "ip", "127.0.0.1", "port", 0)).data();
        assertArrayEquals(bind.put(1, Charger.text("home-network-5gh", 16)).put(17, Charger.text("0123456789abcdef", 16)).array(), longer);

        assertFrame(command("setBluetoothName", args("type", 1, "name", "Home")), Charger.PWD, 0x8108, Charger.text("\u0001ACP#Home", 33));

        Charger.Sent strategy = command("setAlarmChargeStrategy", args("type", 1, "strategy", 0, "hour", 7,
                "minute", 30, "weekDays", List.of(1, 7), "chargeMaxPower", 7.5, "chargeMaxPrice", 16.0));
        assertEquals(0x810E, strategy.cmd());
        byte[] day = {0, 7, 30, (byte) 0xFF, (byte) 0xFF, 0x02, (byte) 0xEE, 0x06, 0x40};
        assertArrayEquals(day, Arrays.copyOfRange(strategy.data(), 1, 10));
        assertArrayEquals(day, Arrays.copyOfRange(strategy.data(), 55, 64));
        assertEquals(1, strategy.data()[10]);
        // the reply's decimals are read alike where a comma separates them
        Locale.setDefault(Locale.GERMANY);
        charger.send(0x010e, strategy.data());
        Map<String, Object> reply = flutter.await(RECEIVE, e -> e.get("cmd").equals(0x010e));
        assertEquals(List.of(1, 7), reply.get("weekDays"));
        assertEquals(16.0f, reply.get("chargeMaxPrice"));
        assertEquals(7.5f, reply.get("chargeMaxPower"));
        assertEquals(0xFFFF, reply.get("chargeMaxTime"));
    }

    @Test
    public void noticeLeftQueuedWhenDartStopsListeningIsDropped() throws Exception {
        Thread receiver = new Thread(() -> ConnectStatusNotifier.getInstance().notifyStatus(SERIAL, "127.0.0.1", 2, 1));
        receiver.start();
        receiver.join();
        flutter.dart.cancel(STATUS);
        flutter.run(100);
        assertEquals(List.of(), flutter.events.get(STATUS));
    }

    @Test
    public void passwordsAreCheckedBeforeAnythingIsSent() throws Exception {
        assertNotNull(heardFrom(flutter, charger));
        assertNothingSent("changedPassword", args("oldPwd", "000000", "newPwd", "654321"));
        assertEquals(Map.of("cmd", 258, "status", 0, "connectType", 1, "msg", "", "serialNo", SERIAL),
                flutter.await(RECEIVE, e -> e.get("cmd").equals(258)));
        assertFrame(command("changedPassword", args("oldPwd", Charger.PWD, "newPwd", "654321")),
                Charger.PWD, 0x8102, Charger.text("654321", 6));

        assertNothingSent("resetPassword", args("password", "000000"));
        assertNotNull(flutter.await(RECEIVE, e -> e.get("cmd").equals(341)));
        // the code is the serial's two halves summed with 113456, its last six digits reversed
        assertFrame(command("resetPassword", args("password", "554311")), "554311", 0x8001, new byte[]{1});
    }

    @Test
    public void firmwareIsAnnouncedThenSentInPackages() throws Exception {
        assertNotNull(heardFrom(flutter, charger));
        ByteBuffer upgrade = ByteBuffer.allocate(16).put(new byte[]{1, 2, 3, 4}).putInt(1000).putInt(200).putInt(5);
        assertFrame(command("remoteUpgrade", args("version", 1020304, "binLength", 1000, "packageLength", 200, "packageCount", 5)),
                Charger.PWD, 0x8150, upgrade.array());
        ByteBuffer pack = ByteBuffer.allocate(19).put(new byte[]{1, 2, 3, 4}).putInt(3).putInt(2).put(Charger.text("abc", 3));
        assertFrame(command("sendRemoteUpgradePackage", args("version", 1020304, "packageIndex", 2, "packageLength", 9, "packageData", "YWJj")),
                Charger.PWD, 0x8151, pack.array());
    }
}
