/*
 * Feeds LogHandler.raw one log line in the form RandomAccessFile.readLine gives it. Standard
 * output is captured to check how the line is turned into ANSI.
 */
package me.talnevex.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LogHandlerTest {

    @Test
    void unknownColourCodeIsDroppedAndTrailingSectionSignKept() {
        // raw takes a log line as RandomAccessFile.readLine gives it: UTF-8 bytes as ISO-8859-1.
        String line = new String("§aGreen§z é§".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captured as UTF-8 and restored in finally, so a failure cannot leave System.out
        // redirected.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            LogHandler.raw(line);
        } finally {
            System.setOut(console);
        }

        // §a becomes ANSI 92, §z and its letter are dropped, the trailing § stays, and a reset
        // ends the line.
        assertEquals("\u001B[92mGreen é§\u001B[0m" + System.lineSeparator(), out.toString(StandardCharsets.UTF_8));
    }
}
