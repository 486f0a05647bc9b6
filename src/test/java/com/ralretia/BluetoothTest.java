/*
 * Drives the app's Bluetooth channels from the Flutter side, one fresh FlutterSide per test with
 * the adapter switched on before the app starts. The tests call methods on the device channel and
 * check events on the status, receive and search channels. The link helper shapes a GATT service
 * and has the app connect. It then plays the charger through the ShadowBluetoothGatt that the
 * app's connect call created. Later tests push notifications through that GATT's callback and read
 * the app's writes back from the write characteristic.
 */
package com.ralretia;

import static com.ralretia.FlutterSide.DEVICE;
import static com.ralretia.FlutterSide.RECEIVE;
import static com.ralretia.FlutterSide.SEARCH;
import static com.ralretia.FlutterSide.SEND;
import static com.ralretia.FlutterSide.STATUS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth jobs, against Robolectric's Bluetooth shadows, which play the radio and the
 * charger.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Only the service has a fixed UUID; link gives each characteristic a random one every time.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /**
     * The default adapter, whose shadow each test sets up; start turns it on before FlutterSide
     * boots the app.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private FlutterSide flutter;

    @Before
    public void start() throws Exception {
        shadowOf(adapter).setEnabled(true);
        flutter = new FlutterSide(null);
    }

    @After
    public void stop() {
        flutter.close();
    }

    /**
     * Returns the device channel's answer, or FlutterSide.NO_ANSWER when the handler answered
     * nothing during the call.
     */
    private Object device(String method, Object arguments) {
        return flutter.call(DEVICE, method, arguments);
    }

    /**
     * Type and status are strings: the tests await type 1 with status 1 after a Bluetooth
     * connection and -1 after a drop, and type 4 once notifications are set up.
     */
    private static Map<String, Object> status(String type, String mac, String status) {
        return Map.of("type", type, "host", mac, "serialNo", WifiTest.SERIAL, "status", status);
    }

    /**
     * Set by link for the latest link: tests read the app's writes from here and fake the
     * charger's notifications through notify.
     */
    private BluetoothGattCharacteristic write;

    private BluetoothGattCharacteristic notify;

    /** Connects to a charger with a write and a notify characteristic, as far as notifications. */
    private BluetoothGatt link(String mac) throws Exception {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The standard Client Characteristic Configuration descriptor, through which BLE
        // notifications are switched on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);

        // The app's connect call creates the GATT, which the test then finds on the remote
        // device's shadow; exactly one may exist.
        device("connectDevice", Map.of("mac", mac, "serialNo", WifiTest.SERIAL));
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        ShadowBluetoothGatt charger = shadowOf(gatts.get(0));
        // Services and notification permission are in place before notifyConnection, so they are
        // there whatever the app does on hearing of the connection.
        charger.addDiscoverableService(service);
        charger.allowCharacteristicNotification(notify);
        charger.notifyConnection(mac);
        // Each await gives up after 5 s and returns null, which fails the assertion.
        assertNotNull(flutter.await(STATUS, status("1", mac, "1")::equals));
        assertNotNull(flutter.await(STATUS, status("4", mac, "1")::equals));
        return gatts.get(0);
    }

    @Test
    public void adapterAndLocationAreReported() {
        // With the adapter off, openBluetooth answers true and enables it; called again with the
        // adapter on, it still answers true.
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, device("isBluetoothOpened", null));
        assertEquals(true, device("openBluetooth", null));
        assertTrue(adapter.isEnabled());
        assertEquals(true, device("isBluetoothOpened", null));
        assertEquals(true, device("openBluetooth", null));

        // isLocationOpened answers false until coarse location is granted to the application.
        assertEquals(false, device("isLocationOpened", null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(true, device("isLocationOpened", null));
    }

    @Test
    public void searchReportsChargersOnlyUntilStopped() throws Exception {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Only ACP-1 and WH-BLE-2 must come out on the search channel; Phone must not.
        String[] names = {"ACP-1", "WH-BLE-2", "Phone"};
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // The MACs end in :00, :01 and :02, one per name.
            BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:00:0" + i);
            shadowOf(device).setName(name);
            shadowOf(scanner).addScanResult(new ScanResult(device, null, -50, 0));
        }
        device("searchDevice", null);
        // 100 ms of looper time lets the results reach the channel, and the set comparison leaves
        // their order unchecked.
        flutter.run(100);
        assertEquals(Set.of(Map.of("mac", "AA:BB:CC:00:00:00", "name", "ACP-1"), Map.of("mac", "AA:BB:CC:00:00:01", "name", "WH-BLE-2")),
                Set.copyOf(flutter.events.get(SEARCH)));
        // One scan stays active until stopSearch, which must leave none.
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        device("stopSearch", null);
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void linkedChargerTalksThroughNotificationsAndWrites() throws Exception {
        BluetoothGatt gatt = link("AA:BB:CC:00:01:01");
        ShadowBluetoothGatt charger = shadowOf(gatt);

        // A whole 0x0007 frame in one notification: data 1, 0, 1, 0, 16 gives startResult 1, and
        // connectType 1 marks Bluetooth.
        charger.getGattCallback().onCharacteristicChanged(gatt, notify, Charger.frame(WifiTest.SERIAL, 0x0007, new byte[]{1, 0, 1, 0, 16}));
        Map<String, Object> started = flutter.await(RECEIVE, e -> e.get("cmd").equals(0x0007));
        assertEquals(1, started.get("connectType"));
        assertEquals(1, started.get("startResult"));
        // 37 data bytes make a 62-byte frame, split at 50, so the event can only appear once the
        // app joins the two notifications.
        byte[] version = Charger.frame(WifiTest.SERIAL, 0x0106, new byte[37]);
        // the second part shorter than a frame's header and serial
        charger.getGattCallback().onCharacteristicChanged(gatt, notify, Arrays.copyOf(version, 50));
        charger.getGattCallback().onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(version, 50, 62));
        assertEquals(1, flutter.await(RECEIVE, e -> e.get("cmd").equals(0x0106)).get("connectType"));

        // The write may land after the call returns, so the looper runs in 20 ms steps, up to
        // about 2 s, until the write characteristic holds a value.
        flutter.call(SEND, "login", Map.of("serialNo", WifiTest.SERIAL, "pwd", Charger.PWD));
        for (int i = 0; i < 100 && write.getValue() == null; i++) {
            flutter.run(20);
        }
        // The written bytes are read with the Wi-Fi frame layout: command 0x8001 with data {1}.
        Charger.Sent sent = new Charger.Sent(write.getValue());
        assertEquals(0x8001, sent.cmd());
        assertArrayEquals(new byte[]{1}, sent.data());
        assertEquals(true, device("isConnected", null));
    }

    @Test
    public void droppedLinkIsLinkedAgainUntilDisconnected() throws Exception {
        String mac = "AA:BB:CC:00:01:02";
        ShadowBluetoothGatt charger = shadowOf(link(mac));
        // After the drop the test expects status -1, then a second status 1 with no call from the
        // test, and the link counted as connected.
        charger.notifyDisconnection(mac);
        assertNotNull(flutter.await(STATUS, status("1", mac, "-1")::equals));
        // This predicate ignores its event and counts the whole channel, waiting until status 1
        // has come twice.
        assertNotNull(flutter.await(STATUS, e -> flutter.count(STATUS, status("1", mac, "1")) == 2));
        assertEquals(true, device("isConnected", null));

        // After disconnect nothing may link again: the GATT is closed, the device still has one
        // GATT, and no status event is added in 300 ms.
        int events = flutter.events.get(STATUS).size();
        device("disconnect", null);
        flutter.run(300);
        assertEquals(false, device("isConnected", null));
        assertTrue(charger.isClosed());
        assertEquals(1, shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().size());
        assertEquals(events, flutter.events.get(STATUS).size());
    }
}
