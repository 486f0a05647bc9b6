/*
 * Runs a receive thread on UDP port 28376 that forwards every datagram of at least 25 bytes to
 * PacketReceiver and keeps a device list keyed by serial number. Online and offline notices go to
 * ConnectStatusNotifier, and replies leave through a thread pool. The device list is guarded by
 * this object's monitor, which is shared by the receive thread and sendToDevice callers. start
 * must run before devices can be found, and stop releases the socket so start can bind again.
 */
package com.ralretia.udp;

import android.text.TextUtils;
import android.util.Log;

import com.ralretia.ConnectStatusNotifier;
import com.ralretia.FlutterDeviceBridge;
import com.ralretia.model.UDPDevice;
import com.ralretia.protocol.PacketListener;
import com.ralretia.protocol.PacketReceiver;
import com.inuker.bluetooth.library.n.a_2;
import com.inuker.bluetooth.library.n.c_2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpDiscoveryClient implements PacketListener {

    /**
     * Shared by receivePacket; datagrams longer than 1024 bytes are truncated.
     */
    private byte[] receiveBuffer = new byte[1024];
    private DatagramSocket receiveSocket;
    private DatagramPacket receivePacket;
    private DatagramSocket sendSocket;
    private Thread receiveThread;
    private ExecutorService executor;
    private volatile boolean running = false;
    private String senderIp;
    private int senderPort;
    private List<UDPDevice> devices = new ArrayList<>();

    public UdpDiscoveryClient() {
        int coreNum = Runtime.getRuntime().availableProcessors();
        // Five send threads per core, e.g. 4 cores give 20.
        executor = Executors.newFixedThreadPool(coreNum * 5);//创建线程池
    }

    /**
     * 查找设备
     */
    private synchronized UDPDevice findDevice(String serialNo) {
        for (UDPDevice d : devices) {
            if (TextUtils.isEmpty(d.serialNo)) {
                continue;
            }

            if (TextUtils.equals(d.serialNo, serialNo)) {
                return d;
            }
        }
        return null;
    }

    private synchronized void updateDevice(UDPDevice device) {
        UDPDevice known = findDevice(device.serialNo);
        if (known == null) {
            devices.add(device);
            // 通知设备上线
            ConnectStatusNotifier.getInstance().notifyStatus(device.serialNo, device.ip, 2, 1);
        } else {
            // Re-announces a known device when its previous packet is over 5 s old, e.g. lastTime
            // 6000 ms ago gives 6000 > 5000 and a new online notice.
            if (System.currentTimeMillis() - known.lastTime > 5000) {
                // 通知设备上线
                ConnectStatusNotifier.getInstance().notifyStatus(known.serialNo, known.ip, 2, 1);
            }
            // Refreshing status, address and time sends replies to the latest sender and keeps the
            // device clear of the 15 s offline check.
            known.status = 0;
            known.ip = device.ip;
            known.port = device.port;
            known.lastTime = System.currentTimeMillis();
        }
    }

    /**
     * 检查设备状态
     *
     * @param clear 是否清空设备列表
     */
    private synchronized void checkTimeouts(boolean clear) {
        for (UDPDevice d : devices) {

            long timeout = System.currentTimeMillis() - d.lastTime;
            // Offline is announced once: after 15 s of silence status becomes -1, and the != -1
            // test blocks repeats until updateDevice resets it to 0.
            if (timeout > 15000 && d.status != -1) {
                d.status = -1;
                // 通知设备离线
                ConnectStatusNotifier.getInstance().notifyStatus(d.serialNo, d.ip, 2, -1);
            }
        }

        // Clearing follows the scan, so devices silent for under 15 s are dropped without an
        // offline notice.
        if (clear) {
            devices.clear();
        }
    }

    private void receiveLoop() {
        while (running) {
            try {
                if (receiveSocket != null && !receiveSocket.isClosed())
                    receiveSocket.receive(receivePacket);
            } catch (IOException e) {
                Log.e("UDPSocket", "UDP数据包接收失败！线程停止");
                // When stop closes the socket, a blocked receive ends in an exception that lands
                // here and calls stop again; a repeat call finds the fields already reset.
                stop();
                e.printStackTrace();
                return;
            }
            if (receivePacket == null || receivePacket.getLength() == 0) {
                Log.e("UDPSocket", "无法接收UDP数据或者接收到的UDP数据为空");
                continue;
            }
            // Copy only the received length, because the next receive reuses the buffer.
            byte[] data = Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
            senderIp = receivePacket.getAddress().getHostAddress();
            senderPort = receivePacket.getPort();

            if (data != null && data.length >= 25) {
                byte[] serialBytes = c_2.a(data, 5, 12);
                String serialNo = c_2.a(serialBytes);

                // A packet that yields a serial number registers this client as the bridge's
                // sender; stop clears it.
                if (!TextUtils.isEmpty(serialNo)) {
                    FlutterDeviceBridge.getInstance().wifiSender = this;
                }

                // 通知外部接收到数据
                PacketReceiver.getInstance().receivePacket(data, 2);

                UDPDevice device = new UDPDevice();
                device.ip = senderIp;
                device.port = senderPort;
                device.serialNo = serialNo;
                device.lastTime = System.currentTimeMillis();

                updateDevice(device);
            }

            // Timeouts are checked only here and in stop, so an offline notice waits until some
            // packet arrives.
            checkTimeouts(false);

            Log.d("UDPSocket", " from " + receivePacket.getAddress().getHostAddress() + " -:- " + receivePacket.getPort());
            if (receivePacket != null) {
                // receive shrinks the packet length to the last datagram's size; resetting it lets
                // the next receive fill the whole buffer.
                receivePacket.setLength(1024);
            }
        }
        Log.e("UDPSocket", "UDP数据包接收失败！线程停止");
    }

    private void startReceiveThread() {
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("UDPSocket", "clientThread is running...");
                receiveLoop();
            }
        });
        running = true;
        receiveThread.start();
    }

    public void start() {
        // A second start while the socket is open does nothing.
        if (receiveSocket != null) {
            return;
        }
        try {
            receiveSocket = new DatagramSocket(null);
            // The socket is created unbound so that address reuse and broadcast are set before the
            // bind.
            receiveSocket.setReuseAddress(true);
            receiveSocket.setBroadcast(true);
            receiveSocket.bind(new InetSocketAddress(28376));
            if (receivePacket == null) {
                receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            }
            startReceiveThread();
        } catch (SocketException e) {
            e.printStackTrace();
            // An unbound socket would keep every later start from binding again.
            stop();
        }
    }

    public void send(final UDPDevice device, final byte[] data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress addr = InetAddress.getByName(device.ip);
                    //创建指定IP（调用getByName（））端口号的UDP数据报
                    DatagramPacket dp = new DatagramPacket(data, data.length, addr, device.port);

                    //使用DatagramSocket （）方法来创建一个用于发送数据报的对象，该套接字绑定在本机地址中一个可用的端口上
                    if (sendSocket == null) {
                        // Created on the first send and bound to any free local port, then kept
                        // for later sends.
                        sendSocket = new DatagramSocket();
                    }
                    sendSocket.send(dp);
                    a_2.c("wifi 发送数据成功");
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns false when no device has this serial; true means only that the send was queued.
     */
    public boolean sendToDevice(String serialNo, byte[] data) {
        UDPDevice device = findDevice(serialNo);
        if (device != null) {
            send(device, data);
            return true;
        }
        return false;
    }

    /**
     * 停止
     */
    public void stop() {
        running = false;

        receivePacket = null;

        if (receiveThread != null) {
            receiveThread.interrupt();
        }

        if (receiveSocket != null) {
            receiveSocket.close();
            receiveSocket = null;
        }

        FlutterDeviceBridge.getInstance().wifiSender = null;

        // 检查超时设备并清空设备列表
        checkTimeouts(true);
    }
}
