package jrockit.utils.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license check refuses every entry: a missing file, an expired entry, a wrong host, too few
 * units, and, for an entry that passes all that, its signature whether present or not.
 */
class ProcessManagerTest {

    /**
     * The component name starts every refusal message.
     */
    private static final String COMPONENT = "Memory Leak Detector";

    @TempDir
    Path dir;

    /**
     * Writes a license file with one group (its tag spaced out by doubled blanks) holding one
     * entry, asks for the component with the given units, and returns the refusal message. Each
     * product name is used once, as groups are cached by product and release.
     */
    private String refusal(String product, String entry, String units) throws Exception {
        File file = dir.resolve(product + ".lic").toFile();
        Files.writeString(file.toPath(), "<license-group  product=\"" + product + "\"  release=\"*\">\n"
                + "<license component=\"" + COMPONENT + "\" type=\"SDK\" " + entry + "/>\n"
                + "</license-group>\n");
        Properties request = new Properties();
        request.put("product", product);
        request.put("release", "*");
        request.put("component", COMPONENT);
        request.put("ip", "");
        // With null no unit count is requested.
        if (units != null) {
            request.put("units", units);
        }
        return assertThrows(ProcessException.class,
                () -> ProcessManager.memCheck(42L, request, file)).getMessage();
    }

    @Test
    void missingFileIsRefused() {
        Properties request = new Properties();
        request.put("product", "Missing");
        request.put("release", "*");
        request.put("component", COMPONENT);
        ProcessException e = assertThrows(ProcessException.class,
                () -> ProcessManager.memCheck(request, dir.resolve(ProcessParserHelper.PROCESS_NAME).toFile()));
        assertEquals("Exception occurred while reading the license file.", e.getMessage());
    }

    @Test
    void expiredEntryIsRefused() throws Exception {
        // An expiration date long past is refused before host or units are looked at.
        assertEquals(COMPONENT + ": license has expired on 2001-01-01!",
                refusal("Expired", "expiration=\"2001-01-01\" ip=\"any\" units=\"unlimited\"", null));
    }

    @Test
    void wrongHostAndTooFewUnitsAreRefused() throws Exception {
        // The entry names a host other than this one.
        assertEquals(COMPONENT + ": license error, Invalid host IP",
                refusal("WrongIp", "expiration=\"never\" ip=\"192.0.2.1\" units=\"unlimited\"", null));
        // The entry grants 2 units and 4 are asked for.
        assertEquals(COMPONENT + ": license error, license unit validation failed!",
                refusal("FewUnits", "expiration=\"2999-12-31\" ip=\"any\" units=\"2\"", "4"));
    }

    @Test
    void commentBlocksEndAtTheirOwnEnd() {
        // A "-->" with no opening "<!--" is kept as text; only "<!--c-->" is removed, up to its
        // own end.
        assertEquals("a-->bd", ProcessParserHelper.inMemoryRemoveCommentBlocks("a-->b<!--c-->d"));
    }

    @Test
    void unsignedEntryIsRefused() throws Exception {
        String valid = "expiration=\"2999-12-31\" ip=\"any\" units=\"8\"";
        // Date, host and units pass (8 units cover 4), but the entry has no signature, so the
        // signature check refuses it.
        assertEquals(COMPONENT + ": license signature validation error!", refusal("Unsigned", valid, "4"));
    }
}
