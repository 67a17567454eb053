/*
 * Runs a game server as a child process and hibernates it when it is empty. run() kills leftover
 * processes, deletes stale lock and log files, launches the server from a fixed data directory,
 * then starts two threads. One tails the server's log file and the other polls the player count
 * over UDP. The shared shouldStop flag ends both loops. It is set when the process exits, when the
 * server has stayed empty past the configured timeout, or by destroy(). Once the log tailer
 * finishes, run() stops the process and cleans up again.
 */
package me.talnevex.handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ServerHandler implements Runnable {
    /**
     * Fixed 16-byte sequence sent after the timestamp in each ping; UDPHandler sends the same
     * bytes, and their length sets the 33-byte reply header that getPlayerCount skips.
     */
    private static final byte[] MAGIC = {
            0x00, (byte)0xFF, (byte)0xFF, 0x00, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE,
            (byte)0xFD, (byte)0xFD, (byte)0xFD, (byte)0xFD, 0x12, 0x34, 0x56, 0x78
    };

    /**
     * Null until startServer launches a process; destroy() and isRunning() treat null as nothing
     * to stop.
     */
    private Process serverProcess;
    /**
     * Read by both monitor threads and the process exit callback; created in run() before the
     * process starts, so each run begins with a fresh false flag.
     */
    private AtomicBoolean shouldStop;
    /**
     * The server's standard input; stays null until startServer opens it, and executeCommand
     * refuses to write while it is null.
     */
    private BufferedWriter serverInput;
    /**
     * Epoch millis of the last poll that saw players, or of launch; monitorPlayers measures the
     * empty period from this.
     */
    private AtomicLong lastPlayerActivity;
    @Override
    public void run() {
        LogHandler.debug("Server thread started, cleaning up before starting...");
        // Removes leftovers of an earlier run first, so two servers don't fight over the same
        // files and the log tailer doesn't replay an old server.log.
        forceCleanup();
        LogHandler.debug("Cleaned up files! Starting server process...");
        // Must exist before startServer, because the exit callback registered there and both
        // monitor threads read it.
        this.shouldStop = new AtomicBoolean(false);

        if (!startServer()) {
            LogHandler.error("Couldn't start server process, aborting...");
            return;
        }

        Thread logMonitorThread = new Thread(this::monitorLog);
        Thread playerMonitorThread = new Thread(this::monitorPlayers);

        logMonitorThread.start();
        playerMonitorThread.start();

        // Wait for log monitoring to complete
        try {
            // The log tailer returns only after shouldStop is set or on a read error; interrupting
            // the player thread then wakes it from its sleep.
            logMonitorThread.join();
            playerMonitorThread.interrupt(); // Stop player monitoring when server ends
        } catch (InterruptedException e) {
            LogHandler.debug("Server process interrupted");
            Thread.currentThread().interrupt();
        } finally {
            // Ensure shutdown
            destroy();
            forceCleanup();
        }
    }

    private void forceCleanup() {
        LogHandler.debug("Performing force cleanup");

        killExistingServerProcesses();

        // Wait a bit for processes to fully terminate
        try {
            // Gives killed processes time to release lock and log files before they are deleted;
            // if interrupted, the wait ends early but cleanup still runs, with the interrupt flag
            // restored.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        cleanupLockFiles();
        cleanupLogFiles();
    }

    private void killExistingServerProcesses() {
        try {
            String fileName = ConfigHandler.getConfig().server.fileName;
            ProcessBuilder processBuilder;

            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                // Matches on the whole command line: any process whose command line contains the
                // configured file name is terminated, on both branches.
                processBuilder = new ProcessBuilder("wmic", "process", "where",
                        "CommandLine like '%" + fileName + "%'", "delete");
                LogHandler.debug("Attempting to kill existing server processes on Windows");
            } else {
                processBuilder = new ProcessBuilder("pkill", "-f", fileName);
                LogHandler.debug("Attempting to kill existing server processes on Unix");
            }

            Process killProcess = processBuilder.start();
            // A kill tool that hangs is destroyed after 5 seconds; any failure, such as a missing
            // tool, is only logged at debug level.
            if (!killProcess.waitFor(5, TimeUnit.SECONDS)) {
                killProcess.destroyForcibly();
            }

        } catch (Exception e) {
            LogHandler.debug("Could not kill existing processes: " + e.getMessage());
        }
    }

    private void cleanupLockFiles() {
        LogHandler.debug("Cleaning up lock files");
        // Relative to the working directory; a lock that exists but is not writable is left in
        // place with a warning.
        String[] lockPaths = {"players/LOCK", "worlds/LOCK", "LOCK"};

        for (String lockPath : lockPaths) {
            try {
                Path path = Paths.get(lockPath);
                if (Files.exists(path)) {
                    try {
                        if (Files.isWritable(path)) {
                            Files.delete(path);
                            LogHandler.debug("Removed lock file: " + lockPath);
                        } else {
                            LogHandler.warn("Lock file exists but is not writable: " + path);
                        }
                    } catch (SecurityException se) {
                        LogHandler.warn("Security exception while deleting lock file: " + lockPath + " - " + se.getMessage());
                    }
                }
            } catch (Exception e) {
                LogHandler.debug("Could not remove lock file " + lockPath + ": " + e.getMessage());
            }
        }
    }

    private void cleanupLogFiles() {
        try {
            Path logsDir = Paths.get("logs");
            if (Files.exists(logsDir)) {
                Path serverLog = logsDir.resolve("server.log");
                if (Files.exists(serverLog)) {
                    try {
                        if (Files.isWritable(serverLog)) {
                            Files.delete(serverLog);
                            LogHandler.debug("Removed server log file");
                        } else {
                            LogHandler.warn("Server log exists but is not writable: " + serverLog);
                        }
                    } catch (SecurityException se) {
                        LogHandler.warn("Security exception while deleting server log: " + se.getMessage());
                    } catch (Exception e) {
                        // Reached when delete fails with a non-security error; the file is renamed
                        // to a timestamped backup, e.g. server.log.backup.1700000000000, so the
                        // next run starts with a fresh log.
                        Path backupLog = logsDir.resolve("server.log.backup." + System.currentTimeMillis());
                        try {
                            if (Files.isWritable(logsDir)) {
                                Files.move(serverLog, backupLog);
                                LogHandler.debug("Renamed locked log file to backup");
                            } else {
                                LogHandler.warn("Cannot create backup log file - logs directory is not writable");
                            }
                        } catch (Exception ex) {
                            LogHandler.debug("Could not handle log file: " + ex.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogHandler.debug("Could not cleanup log files: " + e.getMessage());
        }
    }

    private boolean startServer() {
        ConfigHandler.Config config = ConfigHandler.getConfig();
        // Example: the command "java <Commands.StartServerParam> -jar <Server.FileName>", with
        // "-Xmx1G" and "server.jar", becomes [java, -Xmx1G, -jar, server.jar]. Splitting on
        // whitespace means no single argument can contain a space.
        String startCommand = config.commands.startServer
                .replace("<Commands.StartServerParam>", config.commands.startServerParam)
                .replace("<Server.FileName>", config.server.fileName);
        List<String> command = new ArrayList<>();
        for (String part : startCommand.trim().split("\\s+")) {
            // Only an empty or blank command yields an empty part, since trim plus split on runs
            // of whitespace leaves no inner empties.
            if (!part.isEmpty()) {
                command.add(part);
            }
        }
        LogHandler.debug("Start command: " + String.join(" ", command));

        // The jar must exist in this directory, which is also the process's working directory.
        Path dataDir = Paths.get("/home/container");
        if (!Files.exists(dataDir.resolve(config.server.fileName))) {
            LogHandler.error("JAR not found: " + dataDir.resolve(config.server.fileName));
            return false;
        }

        // Standard output is discarded, as the server's console lines are read from its log; left
        // unread, the pipe would fill and block the server.
        ProcessBuilder processBuilder = new ProcessBuilder(command)
                .directory(dataDir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);

        try {
            LogHandler.debug("Starting server...");
            this.serverProcess = processBuilder.start();

            // Drains stderr until the process closes it; an unread pipe would fill and block the
            // server.
            Thread errorReaderThread = new Thread(() -> {
                try (BufferedReader errReader = new BufferedReader(new InputStreamReader(serverProcess.getErrorStream()))) {
                    String line;
                    while ((line = errReader.readLine()) != null) {
                        LogHandler.raw("[STDERR] " + line);
                    }
                } catch (IOException e) {
                    LogHandler.error("Failed to read error stream: " + e.getMessage());
                }
            });
            errorReaderThread.start();

            LogHandler.debug("Server started");

            // Resetting the activity time at launch gives a new server a full empty-timeout period
            // before it can hibernate.
            this.lastPlayerActivity = new AtomicLong(System.currentTimeMillis());
            // Exit of the process for any reason sets shouldStop, which ends the log tailer and
            // lets run() proceed to destroy().
            serverProcess.onExit().thenAccept(process -> {
                shouldStop.set(true);
                LogHandler.warn(process.exitValue() + "");
            });

            this.serverInput = new BufferedWriter(new OutputStreamWriter(serverProcess.getOutputStream()));

            LogHandler.debug("Server process started with PID: " + serverProcess.pid());

            // Runs on its own thread so startServer returns at once; "eng" is sent only if the
            // process survived its first 2 seconds.
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                LogHandler.debug("Is process alive after 2s? " + serverProcess.isAlive());
                if (serverProcess.isAlive()) {
                    executeCommand("eng");
                }
            }).start();

            return true;
        } catch (IOException e) {
            LogHandler.error("Failed to start server process: " + e.getMessage());
            return false;
        }
    }

    public void destroy() {
        if (this.serverProcess == null) {
            return;
        }

        LogHandler.debug("Shutting down server for hibernation");

        // A process that already exited needs no stop command or wait; cleanup below still runs.
        if (this.serverProcess.isAlive()) {
            String stopCommand = ConfigHandler.getConfig().commands.stopServer;
            if (executeCommand(stopCommand)) {
                LogHandler.debug("Sent stop command: " + stopCommand);
            }

            try {
                // Example: stopServerAllowKill = 30 waits up to 30 seconds for a clean exit, then
                // kills forcibly and waits at most 5 seconds more.
                if (this.serverProcess.waitFor(ConfigHandler.getConfig().commands.stopServerAllowKill, TimeUnit.SECONDS)) {
                    LogHandler.debug("Server shut down gracefully");
                } else {
                    LogHandler.error("ServerManager: Graceful shutdown timeout. Forcing termination...");
                    this.serverProcess.destroyForcibly();
                    this.serverProcess.waitFor(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                LogHandler.error("ServerManager: Shutdown interrupted. Forcing termination...");
                this.serverProcess.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }

        forceCleanup();

        if (this.serverInput != null) {
            try {
                this.serverInput.close();
            } catch (IOException e) {
                LogHandler.debug("Error closing server input stream: " + e.getMessage());
            }
        }

        // Set even when the process had already exited, so any monitor loop still running stops.
        this.shouldStop.set(true);
        LogHandler.debug("Server hibernation complete");
    }

    /**
     * Writes the command and a newline, then flushes so the BufferedWriter doesn't hold it back.
     * Returns false if stdin was never opened or the write fails, for example after the process
     * closed the pipe.
     */
    public boolean executeCommand(String command) {
        if (this.serverInput == null) {
            LogHandler.debug("Cannot execute command: server not ready or input stream unavailable");
            return false;
        }
        try {
            LogHandler.debug("Executing command: " + command);
            this.serverInput.write(command);
            this.serverInput.newLine();
            this.serverInput.flush();
            return true;
        } catch (IOException e) {
            LogHandler.error("ServerManager: Failed to execute command '" + command + "': " + e.getMessage());
            return false;
        }
    }

    public boolean isRunning() {
        // False both before the first start and after the process exits.
        return this.serverProcess != null && this.serverProcess.isAlive();
    }

    private void monitorLog() {
        LogHandler.debug("Starting log monitoring");
        // lastKnownPosition is the byte offset just past the last line already sent to the log, so
        // each pass reads only new lines.
        File logFile = new File("/home/container/logs/server.log");
        long lastKnownPosition = 0L;

        try {
            // Wait for log file to be created
            while (!logFile.exists() && !shouldStop.get()) {
                LogHandler.debug("Waiting for server.log to be created...");
                Thread.sleep(500);
            }

            while (!shouldStop.get()) {
                if (!logFile.exists()) {
                    LogHandler.debug("Log file disappeared. Waiting for it to reappear...");
                    Thread.sleep(1000);
                    continue;
                }

                // The file is reopened on every pass, so a replaced file is picked up without
                // restarting the tailer.
                try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {

                    // Handle log rotation (file size decreased)
                    if (raf.length() < lastKnownPosition) {
                        LogHandler.debug("Log file was rotated. Resetting position to 0.");
                        lastKnownPosition = 0L;
                    }

                    // Seek to last known position
                    raf.seek(lastKnownPosition);

                    String line;
                    while ((line = raf.readLine()) != null) {
                        LogHandler.raw(line);

                        // Update position
                        lastKnownPosition = raf.getFilePointer();
                    }
                } catch (FileNotFoundException e) {
                    LogHandler.debug("Log file disappeared. Waiting for it to reappear...");
                }

                // Small delay to prevent excessive CPU usage
                Thread.sleep(100);
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogHandler.error("Log monitoring interrupted");
        } catch (IOException e) {
            // A read error while stopping is expected and is not logged; any IOException ends the
            // tailer either way, which lets run() shut down.
            if (!shouldStop.get()) {
                LogHandler.error("Error reading log file: " + e.getMessage());
            }
        }

        LogHandler.debug("Log monitoring ended");
    }

    private void monitorPlayers() {
        LogHandler.debug("Player monitoring started");
        while (!shouldStop.get() && this.serverProcess != null && this.serverProcess.isAlive()) {
            try {
                // Sleeps before each check, so the first poll happens one interval after start.
                Thread.sleep(ConfigHandler.getConfig().msh.playerMonitorTime * 1000L);
                if (getPlayerCount() == 0) {
                    long timeout = ConfigHandler.getConfig().msh.timeBeforeStoppingEmptyServer;
                    // Example: playerMonitorTime = 10 and timeBeforeStoppingEmptyServer = 60 with
                    // players last seen at t=30s. Checks at 40, 50, …, 90 are not past 60s, so
                    // hibernation starts at the t=100s check.
                    if (System.currentTimeMillis() - this.lastPlayerActivity.get() > timeout * 1000L) {
                        LogHandler.debug("Server has been empty for " + timeout + " seconds. Initiating hibernation.");
                        // Setting the flag ends the log tailer too, which makes run() call
                        // destroy().
                        shouldStop.set(true);
                        break;
                    }
                } else {
                    this.lastPlayerActivity.set(System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        LogHandler.debug("Player monitoring ended");
    }

    private int getPlayerCount() {
        // The 5-second receive timeout throws SocketTimeoutException, an IOException, so a silent
        // server counts as 0 players.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            // 33 bytes = 1 id byte + 8 timestamp bytes + 16 MAGIC bytes + 8 bytes of zeros.
            ByteBuffer buf = ByteBuffer.allocate(33);
            buf.put((byte) 0x01);
            buf.putLong(System.currentTimeMillis());
            buf.put(MAGIC);
            buf.putLong(0);
            byte[] ping = buf.array();
            String host = ConfigHandler.getConfig().msh.host;
            int port = ConfigHandler.getConfig().msh.mshPort;
            socket.send(new DatagramPacket(ping, ping.length, InetAddress.getByName(host), port));

            LogHandler.debug("Sent ping to " + host + ":" + port);

            byte[] in = new byte[512];
            DatagramPacket pkt = new DatagramPacket(in, in.length);
            socket.receive(pkt);

            // Any reply that doesn't start with id 0x1C is treated as an empty server.
            if (in[0] != 0x1C) {
                LogHandler.error(String.format("Unexpected reply id: 0x%02X%n", in[0]));
                return 0;
            }

            // Skips the 33-byte reply header: id, time, guid and MAGIC. The 2-byte length prefix
            // stays glued to field 0, so field 4 of the ';'-separated text is the player count. A
            // reply built by UDPHandler always carries "0" there.
            return Integer.parseInt(new String(in, 33,  pkt.getLength() - 33).split(";")[4]);

        } catch (NumberFormatException e) {
            LogHandler.debug("ServerManager: Didn't receive expected value from ping packet");
        } catch (IOException e) {
            LogHandler.debug("ServerManager: Failed to send ping to " + e.getMessage());
        }

        // Every failure path returns 0, so an unreachable server is treated as empty and the
        // hibernation timer keeps running.
        return 0;
    }
}
