/*
 * Keeps the program's settings in one static Config, read from msh-config.properties as key=value
 * lines. loadConfig parses the file through loadFromFile and parseConfig, or writes a fresh file
 * of defaults when none exists; a read error leaves the defaults in memory without touching the
 * file. Each key that is missing, or an integer that fails to parse, keeps its built-in default.
 * The update methods change only the in-memory values, and nothing reaches disk until saveConfig
 * rewrites the whole file. getConfig returns null until loadConfig has run.
 */
package me.talnevex.handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class ConfigHandler {

    /**
     * Relative path, so the file lives in whatever directory the JVM was started from.
     */
    private static final Path CONFIG_FILE = Paths.get("msh-config.properties");
    private static Config config;

    public static void loadConfig() {
        try {
            if (Files.exists(CONFIG_FILE)) {
                config = loadFromFile();
            } else {
                config = new Config();
                // saveConfig handles its own IOException, so the catch below only sees a read
                // failure from loadFromFile.
                saveConfig();
            }
        } catch (IOException e) {
            LogHandler.error("Failed to load msh-config.properties. Using default config. " + e.getMessage());
            config = new Config();
        }
    }

    public static void saveConfig() {
        try {
            saveToFile(config);
        } catch (IOException e) {
            LogHandler.error("Failed to save msh-config.properties. " + e.getMessage());
        }
    }

    public static Config getConfig() {
        return config;
    }

    private static Config loadFromFile() throws IOException {
        // Duplicate keys keep the last value read, as put replaces the earlier entry.
        Map<String, String> props = new HashMap<>();

        try (BufferedReader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                int equalsIndex = line.indexOf('=');
                // Requiring an index above 0 skips lines with no '=' and lines with an empty key.
                // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c".
                if (equalsIndex > 0) {
                    String key = line.substring(0, equalsIndex).trim();
                    String value = line.substring(equalsIndex + 1).trim();

                    // Reverses the escaping done in saveToFile for the two message values: the two
                    // characters backslash-n become a newline, so multi-line messages fit on one line.
                    if (key.startsWith("msh.info") && value.contains("\\n")) {
                        value = value.replace("\\n", "\n");
                    }

                    props.put(key, value);
                }
            }
        }

        return parseConfig(props);
    }

    private static void saveToFile(Config config) throws IOException {
        // Default open options create the file or truncate it, so the file is rebuilt from the
        // in-memory values each time; comments and unknown keys added by hand are not kept.
        try (BufferedWriter writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {

            writer.write("# MSH Configuration File\n");
            writer.write("# Generated automatically - modify with care\n");
            writer.write("\n");

            writer.write("# Server Configuration\n");
            writer.write("server.fileName=" + config.server.fileName + "\n");
            writer.write("server.version=" + config.server.version + "\n");
            writer.write("server.protocol=" + config.server.protocol + "\n");
            writer.write("\n");

            writer.write("# Commands Configuration\n");
            writer.write("commands.startServer=" + config.commands.startServer + "\n");
            writer.write("commands.startServerParam=" + config.commands.startServerParam + "\n");
            writer.write("commands.stopServer=" + config.commands.stopServer + "\n");
            writer.write("commands.stopServerAllowKill=" + config.commands.stopServerAllowKill + "\n");
            writer.write("\n");

            writer.write("# MSH Configuration\n");
            writer.write("msh.debug=" + config.msh.debug + "\n");
            writer.write("msh.mshPort=" + config.msh.mshPort + "\n");
            writer.write("msh.host=" + config.msh.host + "\n");
            writer.write("msh.playerMonitorTime=" + config.msh.playerMonitorTime + "\n");
            writer.write("msh.timeBeforeStoppingEmptyServer=" + config.msh.timeBeforeStoppingEmptyServer + "\n");

            // Only the two messages are escaped; every other value is written unchanged and has to
            // stay on one line to be read back.
            String hibernation = config.msh.infoHibernation.replace("\n", "\\n");
            String starting = config.msh.infoStarting.replace("\n", "\\n");
            writer.write("msh.infoHibernation=" + hibernation + "\n");
            writer.write("msh.infoStarting=" + starting + "\n");
        }
    }

    private static Config parseConfig(Map<String, String> props) {
        // Starting from a default Config makes each built-in value the fallback for its key.
        Config config = new Config();

        // String keys take the file value as it is, so "server.version=" sets an empty string,
        // whereas parseInt treats an empty integer value as missing.
        config.server.fileName = props.getOrDefault("server.fileName", config.server.fileName);
        config.server.version = props.getOrDefault("server.version", config.server.version);
        config.server.protocol = parseInt(props.get("server.protocol"), config.server.protocol);

        config.commands.startServer = props.getOrDefault("commands.startServer", config.commands.startServer);
        config.commands.startServerParam = props.getOrDefault("commands.startServerParam",
                config.commands.startServerParam);
        config.commands.stopServer = props.getOrDefault("commands.stopServer", config.commands.stopServer);
        config.commands.stopServerAllowKill = parseInt(props.get("commands.stopServerAllowKill"),
                config.commands.stopServerAllowKill);

        config.msh.debug = parseInt(props.get("msh.debug"), config.msh.debug);
        config.msh.mshPort = parseInt(props.get("msh.mshPort"), config.msh.mshPort);
        config.msh.host = props.getOrDefault("msh.host", config.msh.host);
        config.msh.playerMonitorTime = parseInt(props.get("msh.playerMonitorTime"), config.msh.playerMonitorTime);
        config.msh.timeBeforeStoppingEmptyServer = parseInt(props.get("msh.timeBeforeStoppingEmptyServer"),
                config.msh.timeBeforeStoppingEmptyServer);
        config.msh.infoHibernation = props.getOrDefault("msh.infoHibernation", config.msh.infoHibernation);
        config.msh.infoStarting = props.getOrDefault("msh.infoStarting", config.msh.infoStarting);

        return config;
    }

    private static int parseInt(String value, int defaultValue) {
        // Null means the key was absent; a blank value counts the same, and both return the
        // default without a warning.
        if (value == null || value.trim().isEmpty())
            return defaultValue;

        try {
            // Surrounding spaces are tolerated, so " 42 " parses to 42, while "42s" or a value
            // beyond the int range logs a warning and falls back to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LogHandler.warn("Invalid integer value: " + value + ", using default: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * The three section objects are final, but their fields are public and mutable, so callers
     * edit settings in place.
     */
    public static class Config {
        public final Server server = new Server();
        public final Commands commands = new Commands();
        public final MSH msh = new MSH();
    }

    public static class Server {
        public String fileName = "nukkit.jar";
        public String version = "1.21.90";
        public int protocol = 685;
    }

    public static class Commands {
        public String startServer = "java <Commands.StartServerParam> -jar <Server.FileName>";
        public String startServerParam = "-Xmx1024M -Xms1024M";
        public String stopServer = "stop";
        public int stopServerAllowKill = 10;
    }

    public static class MSH {
        /**
         * Any value above 0 turns on LogHandler.debug output; 0 or below silences it.
         */
        public int debug = 1;
        public int mshPort = 19132;
        public String host = "localhost";
        public int playerMonitorTime = 60;
        public int timeBeforeStoppingEmptyServer = 30;
        /**
         * Both messages hold literal newlines and § colour codes; saveToFile writes the newlines
         * as backslash-n so each message stays on one line of the file.
         */
        public String infoHibernation = "                   §fserver status:\n                   §b§lHIBERNATING";
        public String infoStarting = "                   §fserver status:\n                    §6§lWARMING UP";
    }

    /**
     * Changes memory only, as do the other update methods; saveConfig must be called to persist,
     * and loadConfig must have run or config is null.
     */
    public static void updateServerConfig(String fileName, String version, int protocol) {
        config.server.fileName = fileName;
        config.server.version = version;
        config.server.protocol = protocol;
    }

    public static void updateMSHPort(int port) {
        config.msh.mshPort = port;
    }

    public static void updateDebugLevel(int level) {
        config.msh.debug = level;
    }

    public static void updateTimings(int playerMonitorTime, int timeBeforeStoppingEmptyServer) {
        config.msh.playerMonitorTime = playerMonitorTime;
        config.msh.timeBeforeStoppingEmptyServer = timeBeforeStoppingEmptyServer;
    }

    public static void updateMessages(String hibernationMsg, String startingMsg) {
        config.msh.infoHibernation = hibernationMsg;
        config.msh.infoStarting = startingMsg;
    }
}
