/*
 * Answers status pings on the configured UDP port while the real server is down. It replies to
 * ping packets (id 0x01) with a status line and waits for a connection request (id 0x05). The
 * first such request sets STARTING and closes the socket, which ends the receive loop in start().
 * All state is static, so one listener exists per JVM.
 */
package me.talnevex.handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UDPHandler implements Runnable {
    private static final byte UNCONNECTED_PING_ID = 0x01;
    private static final byte OPEN_CONNECTION_REQUEST_1_ID = 0x05;

    /**
     * RUNNING keeps the receive loop alive; STARTING picks which status text a ping gets and makes
     * only the first connection request act.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static final AtomicBoolean STARTING = new AtomicBoolean(false);

    private static final byte[] MAGIC = {
            0x00, (byte)0xFF, (byte)0xFF, 0x00, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE,
            (byte)0xFD, (byte)0xFD, (byte)0xFD, (byte)0xFD, 0x12, 0x34, 0x56, 0x78
    };

    private static DatagramSocket socket;
    /**
     * Random per JVM; the mask clears the sign bit so the id is never negative.
     */
    private static final long SERVER_GUID = new Random().nextLong() & Long.MAX_VALUE;

    @Override
    public void run() {
        start();
    }

    public static void start() {
        int port = ConfigHandler.getConfig().msh.mshPort;

        try {
            socket = new DatagramSocket(null);
            // Must be set before bind to take effect, letting the port be bound again soon after
            // an earlier socket closed.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            // The short timeout makes the loop recheck RUNNING and the interrupt flag about every
            // 100 ms.
            socket.setSoTimeout(100);

            RUNNING.set(true);
            STARTING.set(false);
            LogHandler.info("UDP server started on port: " + port);

            byte[] buffer = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (RUNNING.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    // receive shrinks the packet length to the last datagram's size, so it is
                    // reset to the full buffer each time.
                    packet.setLength(buffer.length);
                    socket.receive(packet);

                    LogHandler.debug("Received packet: " + packet.getLength());

                    if (packet.getLength() == 0) continue;

                    byte packetId = buffer[0];
                    switch (packetId) {
                        case UNCONNECTED_PING_ID:
                            handlePing(socket, packet);
                            break;
                        case OPEN_CONNECTION_REQUEST_1_ID:
                            handleConnectionRequest(packet);
                            break;
                        default:
                            LogHandler.debug("Unknown packet ID: 0x" + String.format("%02X", packetId));
                    }

                } catch (SocketTimeoutException ignored) {
                    // A timeout only means no datagram arrived; the loop goes on.
                    Thread.yield();
                } catch (IOException e) {
                    if (RUNNING.get()) {
                        LogHandler.error("Packet receive error: " + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            LogHandler.error("UDP server failed to start: " + e.getMessage());
        } finally {
            // Runs on every exit path, including after a connection request already called stop(),
            // so the socket is always closed.
            stop();
        }
    }

    private static void handlePing(DatagramSocket socket, DatagramPacket packet) throws IOException {
        LogHandler.debug("Received ping packet from: " + packet.getSocketAddress());

        ConfigHandler.Config config = ConfigHandler.getConfig();
        // The reply text is the configured starting message once STARTING is set, otherwise the
        // hibernation message.
        socket.send(buildMoTDPacket(STARTING.get() ? config.msh.infoStarting : config.msh.infoHibernation, config.server.protocol, config.server.version, packet));

        LogHandler.debug("Sent MoTD packet");
    }

    private static void handleConnectionRequest(DatagramPacket packet) {
        LogHandler.info("Connection request from: " + packet.getSocketAddress());

        // Only the first request acts: it marks STARTING and closes the socket, which ends the
        // receive loop.
        if (!STARTING.get()) {
            STARTING.set(true);
            stop();
        }
    }

    public static void stop() {
        RUNNING.set(false);
        // Closing unblocks a pending receive with an exception; RUNNING is already false, so
        // start() doesn't log it.
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        LogHandler.info("UDP server stopped.");
    }

    public static DatagramPacket buildMoTDPacket(String motd, int protocol, String versionName, DatagramPacket requestPacket) {
        // The client's 8-byte time follows the id byte and is echoed back so the client can match
        // the reply; a ping too short to hold it gets 0.
        long pingTime = requestPacket.getLength() < 9 ? 0L : ByteBuffer.wrap(requestPacket.getData(), 1, 8).getLong();
        // Reads the bound socket's port, so this works only while start() has the socket open.
        int serverPort = socket.getLocalPort();
        byte[] motdBytes = buildMotdString(motd, protocol, versionName, serverPort).getBytes(StandardCharsets.UTF_8);

        // Example: a 60-byte status text gives 1 + 8 + 8 + 16 + 2 + 60 = 95 bytes. The short holds
        // the UTF-8 byte count, not the character count.
        ByteBuffer response = ByteBuffer.allocate(1 + 8 + 8 + 16 + 2 + motdBytes.length);
        response.put((byte) 0x1C)
                .putLong(pingTime)
                .putLong(SERVER_GUID)
                .put(MAGIC)
                .putShort((short) motdBytes.length)
                .put(motdBytes);

        // After all the puts, position() equals the buffer's full capacity, so the whole reply is
        // sent.
        return new DatagramPacket(response.array(), response.position(), requestPacket.getSocketAddress());
    }

    private static String buildMotdString(String motd, int protocol, String versionName, int port) {
        // Example: "Sleeping", 100, "1.0" and port 19132 give
        // "MCPE;Sleeping;100;1.0;0;10;<guid>;Bedrock level;Survival;1;19132;19132;". The player
        // count is always 0 and the maximum is 10.
        return "MCPE;" + motd + ";" +
                protocol + ";" +
                versionName + ";" +
                "0;" +
                "10;" +
                SERVER_GUID + ";" +
                "Bedrock level;" +
                "Survival;" +
                "1;" +
                port + ";" +
                port + ";";
    }
}
