/*
 * Plays a charger over UDP on the loopback address. frame builds the bytes a charger sends, and
 * BluetoothTest feeds the same bytes through GATT notifications. send posts them to port 28376,
 * and receive reads the app's next frame, with Sent picking out its serial, password, command and
 * data at fixed offsets.
 */
package com.ralretia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A charger on this machine: it sends its frames to the app's port 28376 and reads the app's
 * frames at its own address.
 */
class Charger implements AutoCloseable {

    static final String PWD = "123456";

    final String serialNo;

    /**
     * Port 0 lets the system choose a free port, so several chargers can run side by side.
     */
    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

    Charger(String serialNo) throws IOException {
        this.serialNo = serialNo;
    }

    /** A charger's frame: header 06 01, length, key type 0, serial, password, command, data, checksum, tail. */
    static byte[] frame(String serialNo, int cmd, byte[] data) {
        // 25 bytes of framing around the data: 2 header, 2 length, 1 key type, 8 serial, 6
        // password, 2 command, 2 checksum and 2 tail. The tail stays zero, as allocate leaves it.
        ByteBuffer frame = ByteBuffer.allocate(25 + data.length);
        frame.put((byte) 0x06).put((byte) 0x01).putShort((short) frame.capacity()).put((byte) 0);
        // Each pair of hex digits becomes one byte, so 1234567887654321 gives 12 34 56 78 87 65 43
        // 21; a serial shorter than 16 characters throws.
        for (int i = 0; i < 16; i += 2) {
            frame.put((byte) Integer.parseInt(serialNo.substring(i, i + 2), 16));
        }
        frame.put(PWD.getBytes(StandardCharsets.US_ASCII)).putShort((short) cmd).put(data);
        // The checksum adds every byte from the header through the data as unsigned values, and
        // putShort keeps only its low 16 bits.
        int sum = 0;
        for (int i = 0; i < frame.position(); i++) {
            sum += frame.get(i) & 0xFF;
        }
        // array returns the whole buffer, including the two zero tail bytes after the checksum.
        return frame.putShort((short) sum).array();
    }

    /** The text's bytes, padded with zeros to the length. */
    static byte[] text(String text, int length) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), length);
    }

    void send(int cmd, byte[] data) throws IOException {
        send(frame(serialNo, cmd, data));
    }

    void send(byte[] frame) throws IOException {
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 28376));
    }

    /** The next frame that the app sent here, or null when none comes within the time. */
    Sent receive(int millis) throws IOException {
        // packet.getLength trims the 1024-byte buffer to what actually arrived.
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // A millis of 0 would wait forever, since the socket treats a zero timeout as infinite.
        socket.setSoTimeout(millis);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new Sent(Arrays.copyOf(buffer, packet.getLength()));
    }

    @Override
    public void close() {
        socket.close();
    }

    /** A frame that the app sends, laid out as a charger's frame. */
    static class Sent {

        final byte[] frame;

        Sent(byte[] frame) {
            this.frame = frame;
        }

        /**
         * Bytes 5 to 12 come back as 16 uppercase hex digits; %02X prints a negative byte as its
         * unsigned value, so 0x87 stays 87.
         */
        String serialNo() {
            StringBuilder sb = new StringBuilder();
            for (int i = 5; i < 13; i++) {
                sb.append(String.format("%02X", frame[i]));
            }
            return sb.toString();
        }

        String pwd() {
            // Bytes 13 to 18 hold the six-character password.
            return new String(frame, 13, 6, StandardCharsets.US_ASCII);
        }

        int cmd() {
            // The command is the big-endian short in bytes 19 and 20.
            return ((frame[19] & 0xFF) << 8) | (frame[20] & 0xFF);
        }

        byte[] data() {
            // The data runs from byte 21 up to the last four bytes, which hold checksum and tail;
            // a frame under 25 bytes throws here.
            return Arrays.copyOfRange(frame, 21, frame.length - 4);
        }
    }
}
