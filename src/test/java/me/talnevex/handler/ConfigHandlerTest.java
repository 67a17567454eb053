/*
 * Checks ConfigHandler's load, save and parse against a real msh-config.properties in the working
 * directory. A missing file must be written with defaults. Every update setter must survive a save
 * and reload, and the parser must cope with malformed lines. The file is deleted around each test,
 * so every loadConfig starts either from nothing or from the text the test wrote.
 */
package me.talnevex.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in the build directory, the working directory the build gives the tests, where ConfigHandler
 * keeps its file.
 */
class ConfigHandlerTest {
    /**
     * A relative path, so it resolves against the same working directory ConfigHandler uses.
     */
    private static final Path FILE = Paths.get("msh-config.properties");

    @BeforeEach
    @AfterEach
    void removeFile() throws IOException {
        Files.deleteIfExists(FILE);
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws IOException {
        ConfigHandler.loadConfig();

        assertTrue(Files.readString(FILE).contains("msh.mshPort=19132\n"));
        assertTrue(Files.readString(FILE).contains("server.fileName=nukkit.jar\n"));
        // The in-memory config must match the defaults that were written.
        assertEquals(19132, ConfigHandler.getConfig().msh.mshPort);
    }

    @Test
    void updatedSettingsAreSavedAndReadBack() {
        ConfigHandler.loadConfig();
        // The arguments are the file name, version and protocol, as the assertions below read them
        // back.
        ConfigHandler.updateServerConfig("C:\\new\\GameServer.java", "1.2.3", 7);
        ConfigHandler.updateMSHPort(1234);
        ConfigHandler.updateDebugLevel(0);
        ConfigHandler.updateTimings(2, 3);
        // The newlines and section sign must survive the save and load intact.
        ConfigHandler.updateMessages("sleeping\n§bzz", "waking\nup");
        ConfigHandler.saveConfig();

        // Reloading replaces the in-memory config, so the checks below read what was written to
        // disk.
        ConfigHandler.loadConfig();
        ConfigHandler.Config config = ConfigHandler.getConfig();
        assertEquals("C:\\new\\GameServer.java", config.server.fileName);
        assertEquals("1.2.3", config.server.version);
        assertEquals(7, config.server.protocol);
        assertEquals(1234, config.msh.mshPort);
        assertEquals(0, config.msh.debug);
        assertEquals(2, config.msh.playerMonitorTime);
        assertEquals(3, config.msh.timeBeforeStoppingEmptyServer);
        assertEquals("sleeping\n§bzz", config.msh.infoHibernation);
        assertEquals("waking\nup", config.msh.infoStarting);
    }

    @Test
    void parserSplitsAtFirstEqualsSkipsCommentsAndFallsBackOnBadIntegers() throws IOException {
        Files.writeString(FILE, String.join("\n",
                "# msh.mshPort=1",
                "",
                "=orphan",
                "no equals sign",
                "commands.startServer = java -Dx=y <Server.FileName>",
                "msh.mshPort=2000",
                "msh.mshPort=3000",
                "msh.debug=abc",
                "msh.playerMonitorTime="));

        ConfigHandler.loadConfig();
        ConfigHandler.Config config = ConfigHandler.getConfig();
        assertEquals("java -Dx=y <Server.FileName>", config.commands.startServer);
        // Duplicate keys resolve to the last one, 3000; the commented 1 is ignored.
        assertEquals(3000, config.msh.mshPort);
        // "abc" is not an integer, so debug keeps its default of 1; likewise the empty value gives
        // 60 below.
        assertEquals(1, config.msh.debug);
        assertEquals(60, config.msh.playerMonitorTime);
        assertEquals("nukkit.jar", config.server.fileName);
    }
}
