/*
 * Runs the built program as a child java process and checks its phases in order: asleep, a failed
 * wake, a real wake, console traffic, a player holding the server up, hibernation and SIGTERM
 * shutdown. Each step assumes the state the one before left. A daemon thread copies the child's
 * merged output into a shared buffer. awaitOutput polls that buffer by counting matches, while
 * ping, send and type drive the UDP and console sides. Teardown kills any remaining processes and
 * deletes every path in WRITTEN.
 */
package me.talnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as its users do: a java process in /home/container with the stand-in game
 * server from stubs/, driven over UDP on localhost and through its console.
 */
class MainTest {
    private static final Path HOME = Paths.get("/home/container");
    /**
     * Files come before their directories, because deleteIfExists throws on a directory that is
     * not empty.
     */
    private static final List<String> WRITTEN = List.of("msh-config.properties", "server.properties",
            "GameServer.java", "logs/server.log", "worlds/LOCK", "logs", "worlds");
    /**
     * The same 16 bytes that GameServer puts in its pong; ping sends them in each request.
     */
    private static final byte[] MAGIC = {
            0x00, (byte)0xFF, (byte)0xFF, 0x00, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE,
            (byte)0xFD, (byte)0xFD, (byte)0xFD, (byte)0xFD, 0x12, 0x34, 0x56, 0x78
    };

    /**
     * A StringBuffer because the reader thread appends to it while the test thread reads it.
     */
    private final StringBuffer output = new StringBuffer();
    private Process program;
    private DatagramSocket client;
    private int port;

    @AfterEach
    void endProcessesAndRemoveFiles() throws IOException, InterruptedException {
        // Closed first so that no retry loop keeps sending to a port that is being torn down.
        if (client != null)
            client.close();
        if (program != null) {
            // Descendants are collected while the parent is still alive, since killing the parent
            // does not end its children and they could not be found through it afterwards.
            program.descendants().forEach(ProcessHandle::destroyForcibly);
            program.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        for (String name : WRITTEN)
            Files.deleteIfExists(HOME.resolve(name));
    }

    @Test
    void sleepsWakesServesHibernatesAndShutsDown() throws Exception {
        // Binding port 0 gets a free port from the system; it is released at once so that both
        // programs can bind it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        Files.createDirectories(HOME);
        for (String name : WRITTEN)
            Files.deleteIfExists(HOME.resolve(name));
        // The program's listener and the game server are given the same port, so the one client
        // reaches whichever of them holds it.
        Files.writeString(HOME.resolve("server.properties"), "server-port=" + port + "\n");
        Files.writeString(HOME.resolve("msh-config.properties"), String.join("\n",
                "server.fileName=GameServer.java",
                "commands.startServer=java <Server.FileName>",
                "msh.mshPort=" + port,
                "msh.playerMonitorTime=1",
                "msh.timeBeforeStoppingEmptyServer=8"));
        client = new DatagramSocket();
        client.setSoTimeout(1000);

        // Runs the test JVM's own java, with the class path set to the location Main was loaded
        // from.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "me.talnevex.Main").directory(HOME.toFile()).redirectErrorStream(true);
        // A UTF-8 locale in the child matches the UTF-8 that type writes and readOutput decodes,
        // so the accented letter survives both ways.
        builder.environment().put("LC_ALL", "C.UTF-8");
        program = builder.start();
        // The output is drained continuously, so the child never blocks on a full pipe; as a
        // daemon, the thread cannot keep the test JVM alive.
        Thread reader = new Thread(this::readOutput);
        reader.setDaemon(true);
        reader.start();

        // Hibernation listener, on the port read from the config file.
        String pong = ping();
        // The same field order as GameServer's pong: 685, 1.21.90, a player count of 0 and 10.
        assertTrue(pong.contains("§b§lHIBERNATING;685;1.21.90;0;10;"), pong);
        assertTrue(pong.endsWith(";" + port + ";" + port + ";"), pong);

        // Console while asleep.
        type("list");
        awaitOutput("Server is not running - command ignored: list", 1);

        // Missing server file: the wake fails and the program listens again.
        send((byte) 0x05);
        awaitOutput("JAR not found: /home/container/GameServer.java", 1);
        assertTrue(ping().contains("HIBERNATING"));

        // Wake: a stale log is cleaned before the start, the server's log reaches the output with
        // its colour code as ANSI.
        Files.copy(Paths.get(System.getProperty("basedir"), "stubs", "GameServer.java"), HOME.resolve("GameServer.java"));
        Files.createDirectories(HOME.resolve("logs"));
        Files.writeString(HOME.resolve("logs/server.log"), "stale line from an earlier run\n");
        send((byte) 0x05);
        awaitOutput("\u001B[92mServer started on port " + port, 1);
        // The stale line never appears because the program clears the old log before the start.
        assertFalse(output.toString().contains("stale line"));

        // Console while running, a non-ASCII letter intact; the server's standard output, more than
        // a pipe holds, does not block it.
        type("say héllo " + "x".repeat(70_000));
        // Only a prefix is matched, since the full console line runs to about 70,000 characters.
        awaitOutput("Console: say héllo x", 1);

        // A connected player keeps the server running past timeBeforeStoppingEmptyServer.
        send((byte) 0x05);
        awaitOutput("Player connected", 1);
        // Twelve seconds is past the 8-second empty limit plus several 1-second monitor passes, so
        // a zero count would have triggered hibernation by now.
        Thread.sleep(12_000);
        assertTrue(program.descendants().anyMatch(ProcessHandle::isAlive));
        assertFalse(output.toString().contains("Initiating hibernation"));

        // Hibernate once the player leaves: stopped with the stop command, files cleaned, asleep again.
        send((byte) 0x15);
        // The third listener start: the first came at launch, the second after the failed wake.
        awaitOutput("UDP server started on port: " + port, 3);
        assertTrue(output.toString().contains("Sent stop command: stop"), output::toString);
        assertTrue(output.toString().contains("Server shut down gracefully"), output::toString);
        assertFalse(Files.exists(HOME.resolve("worlds/LOCK")));
        assertFalse(Files.exists(HOME.resolve("logs/server.log")));
        assertTrue(ping().contains("HIBERNATING"));

        // Shutdown: SIGTERM stops the running server and the program exits.
        send((byte) 0x05);
        // The count is 2 because the earlier wake already printed this line once.
        awaitOutput("\u001B[92mServer started on port " + port, 2);
        // Registers the client with the new server process, whose player set starts empty.
        send((byte) 0x05);
        List<ProcessHandle> server = program.descendants().toList();
        // Through the handle, as Process.destroy would close the output before it is read.
        program.toHandle().destroy();
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        // Lets the reader take in the last lines before they are checked.
        reader.join(5000);
        assertTrue(output.toString().contains("Shutdown Hook: Cleanup completed."), output::toString);
        assertFalse(server.isEmpty());
        assertFalse(server.stream().anyMatch(ProcessHandle::isAlive));
        assertFalse(Files.exists(HOME.resolve("worlds/LOCK")));
    }

    private void readOutput() {
        // Reads until end of stream, which comes when the program exits.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(program.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null)
                output.append(line).append('\n');
        } catch (IOException ignored) {
            // the program has ended
        }
    }

    private void awaitOutput(String text, int times) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 45_000;
        // With limit -1, trailing empty strings are kept, so parts minus one is the match count
        // even when the text ends the buffer; "aXbX" split on X gives three parts, so two matches.
        while (output.toString().split(Pattern.quote(text), -1).length - 1 < times) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("waited for \"" + text + "\" x" + times + " in:\n" + output);
            Thread.sleep(100);
        }
    }

    private void type(String line) throws IOException {
        // The writer is deliberately left open, because closing it would close the program's
        // standard input.
        Writer console = new OutputStreamWriter(program.getOutputStream(), StandardCharsets.UTF_8);
        console.write(line + "\n");
        console.flush();
    }

    private void send(byte id) throws IOException {
        client.send(new DatagramPacket(new byte[] {id}, 1, InetAddress.getLoopbackAddress(), port));
    }

    /**
     * The pong's MOTD text; retried while the listener is not yet bound.
     */
    private String ping() throws Exception {
        // 1 id byte + 8-byte time 42 + 16 magic bytes + 8-byte client id 0 = 33 bytes.
        byte[] request = ByteBuffer.allocate(33).put((byte) 0x01).putLong(42).put(MAGIC).putLong(0).array();
        byte[] buffer = new byte[2048];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        // Up to 20 attempts with the 1-second receive timeout, about 20 seconds in all.
        for (int attempt = 0; attempt < 20; attempt++) {
            client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
            try {
                client.receive(reply);
            } catch (SocketTimeoutException e) {
                continue;
            }
            assertEquals(0x1C, buffer[0]);
            assertEquals(42, ByteBuffer.wrap(buffer, 1, 8).getLong());
            // The MOTD starts at 1 + 8 + 8 + 16 + 2 = 35: id, echoed time, GUID, magic and the
            // 2-byte length.
            return new String(buffer, 35, reply.getLength() - 35, StandardCharsets.UTF_8);
        }
        throw new AssertionError("no pong on port " + port + " in:\n" + output);
    }
}
