/*
 * Runs the hibernation cycle: a UDP listener thread runs until UDPHandler.start returns, then a
 * ServerHandler runs to the end of its lifecycle, and the loop goes back to listening until
 * RUNNING turns false or the loop thread is interrupted. A daemon console thread passes each typed
 * line as a command to the current ServerHandler, but only while one exists and reports itself
 * running. The static serverHandler field is shared by the loop, the console thread and the
 * shutdown hook, and is cleared after each destroy. ConfigHandler.loadConfig must run first, since
 * LogHandler.debug reads the loaded config.
 */
package me.talnevex;

import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import me.talnevex.handler.ConfigHandler;
import me.talnevex.handler.LogHandler;
import me.talnevex.handler.ServerHandler;
import me.talnevex.handler.UDPHandler;

public class Main {

    /**
     * Non-null only while a server phase is under way; set in startServerHandler and cleared
     * there, in shutdown or in the shutdown hook.
     */
    private static ServerHandler serverHandler;
    private static final Scanner SCANNER = new Scanner(System.in);
    /**
     * Only ever set to false, by either shutdown path, so each loop that checks it stops for good
     * once it flips.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(true);
    /**
     * One worker, so console commands run strictly in the order they were typed.
     */
    private static final ExecutorService CONSOLE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static Thread consoleThread;
    /**
     * Thread of the current UDP listener, kept so the shutdown hook can interrupt it while
     * startLoop waits in join.
     */
    private static Thread udpThread;

    public static void main(String[] args) throws InterruptedException {
        // Config is loaded before anything logs at debug level, because LogHandler.debug
        // dereferences it.
        ConfigHandler.loadConfig();
        setupShutdownHook();
        consoleThread = new Thread(Main::startReadingConsoleInput, "Console-Reader");
        // Daemon, so a read blocked on System.in does not keep the JVM alive after the loop thread
        // ends.
        consoleThread.setDaemon(true);
        consoleThread.start();
        Thread mainThread = new Thread(() -> {
            try {
                startLoop();
            } catch (InterruptedException e) {
                LogHandler.info("Main: Interruption signal received. Shutting down gracefully.");
            } catch (Exception e) {
                LogHandler.error("Main: Unexpected error occurred:");
                LogHandler.error(e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs whether the loop ends normally, by interrupt or by an exception, so the
                // executor and scanner are released however it ends.
                shutdown();
            }
        });
        mainThread.start();
        // Blocks the real main thread until the cycle loop is over, so the exit message is logged
        // last.
        mainThread.join();
        LogHandler.info("Main: Application has exited.");
    }

    public static void wakeup() {
    }

    private static void startLoop() throws InterruptedException {
        while (!Thread.currentThread().isInterrupted() && RUNNING.get()) {
            udpThread = new Thread(UDPHandler::start);
            udpThread.start();
            try {
                // A normal return from the listener is taken as the wake-up; the check below tells
                // it apart from a return caused by shutdown.
                udpThread.join();
                if (Thread.currentThread().isInterrupted() || !RUNNING.get()) {
                    LogHandler.debug("UDP listener thread interrupted");
                    break;
                }
                LogHandler.debug("Wake-up signal received");
                // Start ServerHandler and wait for it to complete
                if (!startServerHandler())
                    break;
            } finally {
                // Runs on each pass, including break and exceptions, so the listener is stopped
                // before the next one is created.
                UDPHandler.stop();
            }
        }
    }

    /**
     * Returns false when shutdown was requested during the server phase, which ends startLoop;
     * true sends the loop back to listening.
     */
    private static boolean startServerHandler() throws InterruptedException {
        serverHandler = new ServerHandler();
        Thread serverHandlerThread = new Thread(serverHandler);
        serverHandlerThread.start();
        try {
            serverHandlerThread.join(); // Wait for server handler to complete its entire lifecycle
            if (Thread.currentThread().isInterrupted() || !RUNNING.get()) {
                LogHandler.debug("Server handler thread interrupted");
                return false;
            }
            LogHandler.debug("Server running phase completed - server stopped");
        } finally {
            // The shutdown hook may already have destroyed and cleared serverHandler, hence the
            // null check on one read of the field.
            ServerHandler handler = serverHandler;
            if (handler != null) {
                handler.destroy();
                serverHandler = null;
            }
        }
        return true;
    }

    private static void startReadingConsoleInput() {
        try {
            while (RUNNING.get()) {
                try {
                    if (SCANNER.hasNextLine()) {
                        String input = SCANNER.nextLine().trim();
                        if (!input.isEmpty()) {
                            // Commands go to a single-thread executor so they run one at a time in
                            // order and a slow command never stalls reading. The field is read once
                            // for the check, as the main loop may clear it meanwhile.
                            ServerHandler handler = serverHandler;
                            if (handler != null && handler.isRunning()) {
                                CONSOLE_EXECUTOR.execute(() -> {
                                    try {
                                        serverHandler.executeCommand(input);
                                    } catch (Exception ex) {
                                        LogHandler.error("Error executing command: " + ex.getMessage());
                                    }
                                });
                            } else {
                                LogHandler.info("Server is not running - command ignored: " + input);
                            }
                        }
                    } else {
                        // hasNextLine returning false means input has ended; the short sleep keeps
                        // the loop from spinning while RUNNING is still true.
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } catch (NoSuchElementException | IllegalStateException e) {
            // Closing SCANNER in shutdown makes the next hasNextLine throw IllegalStateException,
            // which ends the reader here.
            LogHandler.error("Console input has been closed: " + e.getMessage());
        } catch (Exception e) {
            LogHandler.error("Error while reading console input: " + e.getMessage());
        } finally {
            LogHandler.debug("Console input listener stopped.");
        }
    }

    private static void setupShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                LogHandler.info("Shutdown Hook: Initiating graceful shutdown...");
                // The flag goes first so the loop, which checks it right after each join, exits
                // instead of starting another phase.
                RUNNING.set(false);

                if (udpThread != null) {
                    udpThread.interrupt();
                    udpThread = null;
                }

                // Half-second pause before destroying the handler; if startServerHandler's finally
                // clears the field in the meantime, the null check below skips a second destroy.
                Thread.sleep(500);

                ServerHandler handler = serverHandler;
                if (handler != null) {
                    handler.destroy();
                    serverHandler = null;
                }

                // Unlike shutdown() below, shutdownNow drops queued commands and interrupts one in
                // progress, since the JVM is already exiting.
                CONSOLE_EXECUTOR.shutdownNow();

                if (consoleThread != null) {
                    consoleThread.interrupt();
                    consoleThread = null;
                }
                System.out.println("Shutdown Hook: Cleanup completed.");
            } catch (Exception e) {
                System.err.println("Error during shutdown: " + e.getMessage());
                e.printStackTrace();
            }
        }));
    }

    private static void shutdown() {
        RUNNING.set(false);
        ServerHandler handler = serverHandler;
        if (handler != null) {
            handler.destroy();
            serverHandler = null;
        }
        // Queued commands may still finish here, for up to 5 seconds, before being cut off with
        // shutdownNow.
        CONSOLE_EXECUTOR.shutdown();
        try {
            if (!CONSOLE_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                CONSOLE_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            CONSOLE_EXECUTOR.shutdownNow();
            // Restores the interrupt flag that was cleared when awaitTermination threw.
            Thread.currentThread().interrupt();
        }
        SCANNER.close();
    }

}
