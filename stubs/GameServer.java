/*
 * Stand-in for the game server that msh wakes; the real server is a host program and is not
 * rebuilt here. It does only what msh uses of it: it answers unconnected pings with a pong that
 * carries its real player count, counts a client as a player from its open connection request 1
 * until its disconnect, writes logs/server.log and worlds/LOCK in its working directory, logs each
 * console line and exits on "stop". Like a server's console, it also prints each log line to its
 * standard output. Run it with Java's source launcher: java GameServer.java
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    private static final byte UNCONNECTED_PING_ID = 0x01;
    private static final byte UNCONNECTED_PONG_ID = 0x1C;
    private static final byte OPEN_CONNECTION_REQUEST_1_ID = 0x05;
    private static final byte DISCONNECT_ID = 0x15;
    private static final byte[] MAGIC = {
            0x00, (byte)0xFF, (byte)0xFF, 0x00, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE,
            (byte)0xFD, (byte)0xFD, (byte)0xFD, (byte)0xFD, 0x12, 0x34, 0x56, 0x78
    };
    private static final long GUID = new Random().nextLong() & Long.MAX_VALUE;
    private static final Path LOG = Paths.get("logs", "server.log");
    private static final Set<SocketAddress> PLAYERS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        Files.createDirectories(LOG.getParent());
        Files.createDirectories(Paths.get("worlds"));
        Files.write(Paths.get("worlds", "LOCK"), new byte[0]);

        int port = readPort();
        DatagramSocket socket = new DatagramSocket(port);
        log("§aServer started on port " + port);

        Thread network = new Thread(() -> serve(socket, port), "Network");
        network.setDaemon(true);
        network.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            log("Console: " + line);
            if (line.trim().equals("stop"))
                break;
        }
        log("Stopping server...");
        socket.close();
        System.exit(0);
    }

    /**
     * server-port from server.properties in the working directory, 19132 when the file or the key
     * is absent.
     */
    private static int readPort() throws IOException {
        Properties properties = new Properties();
        Path file = Paths.get("server.properties");
        if (Files.exists(file)) {
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return Integer.parseInt(properties.getProperty("server-port", "19132").trim());
    }

    private static void serve(DatagramSocket socket, int port) {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
                if (packet.getLength() == 0)
                    continue;
                switch (buffer[0]) {
                    case UNCONNECTED_PING_ID -> socket.send(pong(packet, port));
                    // A RakNet server answers this packet with open connection reply 1; this stub
                    // replies nothing and counts the sender as a player at once.
                    case OPEN_CONNECTION_REQUEST_1_ID -> {
                        if (PLAYERS.add(packet.getSocketAddress()))
                            log("Player connected: " + packet.getSocketAddress());
                    }
                    // In RakNet this id arrives inside a frame set of a connected session; this
                    // stub acts on it as a bare packet.
                    case DISCONNECT_ID -> {
                        if (PLAYERS.remove(packet.getSocketAddress()))
                            log("Player disconnected: " + packet.getSocketAddress());
                    }
                    default -> {
                    }
                }
            } catch (IOException e) {
                if (!socket.isClosed())
                    log("Network error: " + e.getMessage());
            }
        }
    }

    /**
     * Laid out as msh lays out its own: id, the echoed time, GUID, magic, 2-byte length, then the
     * MOTD text with the player count in field 4.
     */
    private static DatagramPacket pong(DatagramPacket ping, int port) {
        long pingTime = ping.getLength() >= 9 ? ByteBuffer.wrap(ping.getData(), 1, 8).getLong() : 0L;
        String motd = "MCPE;Stand-in game server;685;1.21.90;" + PLAYERS.size() + ";10;" + GUID
                + ";Bedrock level;Survival;1;" + port + ";" + port + ";";
        byte[] motdBytes = motd.getBytes(StandardCharsets.UTF_8);
        ByteBuffer response = ByteBuffer.allocate(1 + 8 + 8 + 16 + 2 + motdBytes.length);
        response.put(UNCONNECTED_PONG_ID)
                .putLong(pingTime)
                .putLong(GUID)
                .put(MAGIC)
                .putShort((short) motdBytes.length)
                .put(motdBytes);
        return new DatagramPacket(response.array(), response.position(), ping.getSocketAddress());
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        try {
            Files.writeString(LOG, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Could not write " + LOG + ": " + e.getMessage());
        }
    }
}
