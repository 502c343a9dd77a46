/*
 * Stand-in for a payment terminal on the network (a device): it sends its discovery answer as
 * UDP datagrams to the loopback address, on the port where PclUtilities listens, until stopped.
 */
package com.alnolix.pclutilities.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class NetworkTerminal {

    /** The port that PclUtilities.getIPTerminals listens on. */
    public static final int DISCOVER_RCV_PORT = 65003;
    /** Tags of the answer's TLV layout, as stated in pclutilapi.c. */
    public static final int TAG_NAME = 0x01;
    public static final int TAG_MAC = 0x02;

    private static final int PERIOD_MS = 50;

    private final byte[] mAnswer;
    private Thread mThread;

    public NetworkTerminal(byte[] answer) {
        mAnswer = answer.clone();
    }

    /** The answer of a terminal: its name, then its 6-byte MAC, each as tag, length, value. */
    public static byte[] answer(String name, byte[] mac) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        answer.write(TAG_NAME);
        answer.write(nameBytes.length);
        answer.writeBytes(nameBytes);
        answer.write(TAG_MAC);
        answer.write(mac.length);
        answer.writeBytes(mac);
        return answer.toByteArray();
    }

    /** Sends the answer every 50 ms until stop(). */
    public synchronized NetworkTerminal start() {
        mThread = new Thread(this::run, "NetworkTerminal");
        mThread.setDaemon(true);
        mThread.start();
        return this;
    }

    public synchronized void stop() throws InterruptedException {
        mThread.interrupt();
        mThread.join();
    }

    private void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(mAnswer, mAnswer.length, InetAddress.getLoopbackAddress(), DISCOVER_RCV_PORT);
            while (!Thread.currentThread().isInterrupted()) {
                socket.send(packet);
                Thread.sleep(PERIOD_MS);
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }
}
