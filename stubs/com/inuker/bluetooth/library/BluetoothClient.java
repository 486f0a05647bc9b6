/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter names the app calls: the client, written from the app's calls, which
 * hands on to Android's Bluetooth API (BluetoothLeScanner, BluetoothDevice.connectGatt and
 * BluetoothGatt). Codes: 0 success, 16 a link that came up, -1 a failure or a dropped link. The
 * requests to one device run one at a time, and every answer comes on the main thread.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.m.h;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public class BluetoothClient {

    private static final int LINKED = 16;

    private static final int FAILED = -1;

    /** The client characteristic configuration descriptor, which switches notifications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, Link> links = new HashMap<>();

    private BluetoothLeScanner scanner;

    private ScanCallback scanCallback;

    private com.inuker.bluetooth.library.m.l.b_2 searchResponse;

    private Runnable scanRound;

    public BluetoothClient(Context context) {
        this.context = context;
    }

    /**
     * Whether Bluetooth is on.
     */
    public boolean b() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Switches Bluetooth on; true when that was accepted.
     */
    public boolean c() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.enable();
    }

    /**
     * Scans for BLE devices in the request's rounds, reporting each device once.
     */
    public void a(com.inuker.bluetooth.library.m.g request, com.inuker.bluetooth.library.m.l.b_2 response) {
        a();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        searchResponse = response;
        response.a();
        if (scanner == null) {
            response.c();
            return;
        }
        Set<String> found = new HashSet<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (found.add(device.getAddress())) {
                    response.a(new h(device.getAddress(), device.getName()));
                }
            }
        };
        scan(request.duration, request.times);
    }

    private void scan(int duration, int rounds) {
        scanner.startScan(scanCallback);
        scanRound = () -> {
            scanner.stopScan(scanCallback);
            if (rounds > 1) {
                scan(duration, rounds - 1);
            } else {
                scanCallback = null;
                searchResponse.b();
            }
        };
        handler.postDelayed(scanRound, duration);
    }

    /**
     * Stops a scan, which then reports c().
     */
    public void a() {
        if (scanCallback == null) {
            return;
        }
        handler.removeCallbacks(scanRound);
        scanner.stopScan(scanCallback);
        scanCallback = null;
        searchResponse.c();
    }

    /**
     * Refreshes what Android caches of the device's services, where the client holds its GATT.
     */
    public void b(String mac) {
        Link link = links.get(mac);
        if (link != null && link.gatt != null) {
            try {
                BluetoothGatt.class.getMethod("refresh").invoke(link.gatt);
            } catch (ReflectiveOperationException e) {
                com.inuker.bluetooth.library.n.a_2.c("refresh " + mac + " failed: " + e);
            }
        }
    }

    /**
     * Registers for the device's link: a(mac, 16) when it comes up, -1 when it drops.
     */
    public void a(String mac, com.inuker.bluetooth.library.j.h.a_2 listener) {
        link(mac).listeners.add(listener);
    }

    /**
     * Links to the device, then discovers its services, each within the options' retries.
     */
    public void a(String mac, com.inuker.bluetooth.library.j.i.a_2 options, com.inuker.bluetooth.library.j.k.a_2 response) {
        link(mac).connect(options, response);
    }

    public void a(String mac, int mtu, com.inuker.bluetooth.library.j.k.c_2 response) {
        Link link = link(mac);
        link.enqueue(code -> response.a(code, link.mtu), () -> link.gatt.requestMtu(mtu));
    }

    /**
     * Switches the characteristic's notifications on; then hands each value it notifies on.
     */
    public void a(String mac, UUID service, UUID character, com.inuker.bluetooth.library.j.k.d_2 response) {
        Link link = link(mac);
        link.enqueue(response::a, () -> {
            BluetoothGattCharacteristic c = link.characteristic(service, character);
            if (c == null || !link.gatt.setCharacteristicNotification(c, true)) {
                return false;
            }
            link.notifyResponses.put(character, response);
            BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
            return d != null && link.gatt.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        });
    }

    /**
     * Writes the bytes; may be called from any thread.
     */
    public void a(String mac, UUID service, UUID character, byte[] value, com.inuker.bluetooth.library.j.k.g response) {
        handler.post(() -> {
            Link link = link(mac);
            link.enqueue(response::a, () -> {
                BluetoothGattCharacteristic c = link.characteristic(service, character);
                return c != null && link.gatt.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            });
        });
    }

    /**
     * Drops the link.
     */
    public void a(String mac) {
        Link link = links.get(mac);
        if (link != null) {
            link.close();
        }
    }

    private Link link(String mac) {
        Link link = links.get(mac);
        if (link == null) {
            link = new Link(mac);
            links.put(mac, link);
        }
        return link;
    }

    private static final class Op {

        final IntConsumer answer;

        final BooleanSupplier start;

        Op(IntConsumer answer, BooleanSupplier start) {
            this.answer = answer;
            this.start = start;
        }
    }

    /**
     * One device: its GATT, its listeners, and its requests, which wait for the one in flight.
     */
    private final class Link extends BluetoothGattCallback {

        final String mac;

        final Set<com.inuker.bluetooth.library.j.h.a_2> listeners = new LinkedHashSet<>();

        final Map<UUID, com.inuker.bluetooth.library.j.k.d_2> notifyResponses = new HashMap<>();

        final Queue<Op> ops = new ArrayDeque<>();

        final Runnable timeout = this::attempt;

        BluetoothGatt gatt;

        boolean connected;

        Op current;

        int mtu;

        com.inuker.bluetooth.library.j.i.a_2 options;

        com.inuker.bluetooth.library.j.k.a_2 connectResponse;

        int tries;

        Link(String mac) {
            this.mac = mac;
        }

        void connect(com.inuker.bluetooth.library.j.i.a_2 options, com.inuker.bluetooth.library.j.k.a_2 response) {
            this.options = options;
            connectResponse = response;
            tries = 0;
            attempt();
        }

        /**
         * One try at the step that is due: the link while it is down, else the services.
         */
        private void attempt() {
            boolean linked = linked();
            if (tries++ > (linked ? options.discoverRetries : options.connectRetries)) {
                answer(FAILED, null);
                return;
            }
            handler.postDelayed(timeout, linked ? options.discoverTimeout : options.connectTimeout);
            if (gatt == null) {
                gatt = com.inuker.bluetooth.library.n.b_2.a(mac).connectGatt(context, false, this);
            } else if (linked) {
                gatt.discoverServices();
            } else {
                gatt.connect();
            }
        }

        /**
         * Up, and not yet closed by a() (which tells the listeners on the main thread).
         */
        private boolean linked() {
            return connected && gatt != null;
        }

        private void answer(int code, com.inuker.bluetooth.library.k.c_2 profile) {
            handler.removeCallbacks(timeout);
            com.inuker.bluetooth.library.j.k.a_2 response = connectResponse;
            connectResponse = null;
            if (response != null) {
                response.a(code, profile);
            }
        }

        private void changed(boolean up) {
            if (up == connected) {
                return;
            }
            connected = up;
            if (!up) {
                ops.clear();
                current = null;
            }
            for (com.inuker.bluetooth.library.j.h.a_2 listener : new ArrayList<>(listeners)) {
                // A dropped link is reported here as -1, where the library gives its listeners its
                // disconnected status, 0x20 (32); only the connected status, 16, is the same as
                // the library's.
                listener.a(mac, up ? LINKED : FAILED);
            }
            if (up && connectResponse != null) {
                handler.removeCallbacks(timeout);
                tries = 0;
                attempt();
            }
        }

        void close() {
            connectResponse = null;
            handler.removeCallbacks(timeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            handler.post(() -> changed(false));
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            BluetoothGattService s = gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        void enqueue(IntConsumer answer, BooleanSupplier start) {
            ops.add(new Op(answer, start));
            if (current == null) {
                next();
            }
        }

        private void next() {
            while ((current = ops.poll()) != null) {
                if (linked() && current.start.getAsBoolean()) {
                    return;
                }
                current.answer.accept(FAILED);
            }
        }

        private void finish(int status) {
            Op op = current;
            if (op == null) {
                return;
            }
            current = null;
            op.answer.accept(status == BluetoothGatt.GATT_SUCCESS ? 0 : FAILED);
            if (current == null) {
                next();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g == gatt) {
                    changed(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt || connectResponse == null) {
                    return;
                }
                handler.removeCallbacks(timeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    attempt();
                    return;
                }
                List<com.inuker.bluetooth.library.k.d_2> services = new ArrayList<>();
                for (BluetoothGattService s : g.getServices()) {
                    List<com.inuker.bluetooth.library.k.a_2> characters = new ArrayList<>();
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        characters.add(new com.inuker.bluetooth.library.k.a_2(c.getUuid(), c.getProperties()));
                    }
                    services.add(new com.inuker.bluetooth.library.k.d_2(s.getUuid(), characters));
                }
                answer(0, new com.inuker.bluetooth.library.k.c_2(services));
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                this.mtu = mtu;
                finish(status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> finish(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> finish(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> {
                com.inuker.bluetooth.library.j.k.d_2 response = notifyResponses.get(characteristic.getUuid());
                if (response != null) {
                    response.a(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                }
            });
        }
    }
}
