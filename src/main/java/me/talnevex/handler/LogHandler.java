/*
 * Routes program messages through one java.util.logging logger with a single console handler,
 * whose formatter prints a bracketed level tag, the message and any stack trace. A custom DEBUG
 * level sits at FINE's value, and debug only logs it when the loaded config's msh.debug is above
 * 0. raw bypasses the logger: it re-decodes the text, turns § colour codes into ANSI escapes and
 * prints straight to standard out with a trailing reset.
 */
package me.talnevex.handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class LogHandler {
    private static final Logger LOGGER = Logger.getLogger("MSH");

    private static final Pattern ANSI_PATTERN = Pattern.compile("\u001B\\[[;\\d]*m");
    private static final Map<Character, String> MC_COLOR_TO_ANSI = Map.ofEntries(
            Map.entry('0', "\u001B[30m"), // black
            Map.entry('1', "\u001B[34m"), // dark blue
            Map.entry('2', "\u001B[32m"), // dark green
            Map.entry('3', "\u001B[36m"), // dark aqua
            Map.entry('4', "\u001B[31m"), // dark red
            Map.entry('5', "\u001B[35m"), // dark purple
            Map.entry('6', "\u001B[33m"), // gold
            Map.entry('7', "\u001B[37m"), // gray
            Map.entry('8', "\u001B[90m"), // dark gray
            Map.entry('9', "\u001B[94m"), // blue
            Map.entry('a', "\u001B[92m"), // green
            Map.entry('b', "\u001B[96m"), // aqua
            Map.entry('c', "\u001B[91m"), // red
            Map.entry('d', "\u001B[95m"), // light purple
            Map.entry('e', "\u001B[93m"), // yellow
            Map.entry('f', "\u001B[97m"), // white
            Map.entry('r', "\u001B[0m") // reset
    );

    public static final Level DEBUG;

    static {
        // Without this the root logger's default handler would print each record a second time in
        // its own format.
        LOGGER.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder sb = new StringBuilder();
                String level;
                // Switches on the level name, so the custom DEBUG level matches by name; FINE,
                // CONFIG and any other level not listed get a single space.
                switch (record.getLevel().getName()) {
                    case "DEBUG" -> level = "[DEBUG] ";
                    case "INFO" -> level = "[INFO] ";
                    case "WARNING" -> level = "[WARN] ";
                    case "SEVERE" -> level = "[ERROR] ";
                    default -> level = " ";
                }
                sb.append(level).append(record.getMessage()).append(System.lineSeparator());

                if (record.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
        LOGGER.addHandler(handler);
        // Logger and handler both pass ALL, so whether debug output appears rests only on the
        // check in debug.
        LOGGER.setLevel(Level.ALL);
        DEBUG = new Level("DEBUG", Level.FINE.intValue()) {
            private static final long serialVersionUID = 1L;
        };
    }

    public static void debug(String msg) {
        // Needs ConfigHandler.loadConfig to have run, since getConfig returns null before then.
        if (ConfigHandler.getConfig().msh.debug > 0)
            LOGGER.log(DEBUG, msg);
    }

    public static void info(String msg) {
        LOGGER.log(Level.INFO, msg);
    }

    public static void warn(String msg) {
        LOGGER.log(Level.WARNING, msg);
    }

    public static void error(String msg) {
        LOGGER.log(Level.SEVERE, msg);
    }

    public static void raw(String msg) {
        String line = msg;

        try {
            // Each char becomes one byte and the bytes are re-read as UTF-8, undoing text whose
            // UTF-8 bytes were read as Latin-1: the bytes C2 A7, seen as "Â§", turn back into '§'.
            // Characters above U+00FF become '?' at this step.
            byte[] bytes = line.getBytes(StandardCharsets.ISO_8859_1);
            line = new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            error("Error logging raw line: " + msg);
        }

        line = translateColorsToAnsi(line);
        // The appended reset stops a colour left open by the message from spilling into later
        // output.
        System.out.println(line + "\u001B[0m");
    }

    private static String translateColorsToAnsi(String input) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A '§' as the last character has no code after it and is printed literally.
            if (c == '§' && i + 1 < input.length()) {
                i++;
                char code = input.charAt(i);
                // Codes not in the map, such as uppercase 'B', drop both characters: "§bHi"
                // becomes the aqua escape plus "Hi", while "§zHi" becomes just "Hi".
                String ansi = MC_COLOR_TO_ANSI.getOrDefault(code, "");
                output.append(ansi);
            } else {
                output.append(c);
            }
        }
        return output.toString();
    }

    private static String stripAnsiCodes(String text) {
        if (text == null)
            return null;
        return ANSI_PATTERN.matcher(text).replaceAll("");
    }
}
