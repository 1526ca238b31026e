/*
 * Plain JUnit tests of the rules behind the launcher's jobs, with no Android runtime involved.
 * They cover how a run's frame count and end kind are derived, how update metadata is checked
 * against a signing key and how download addresses are accepted, how the session log is cut into a
 * current file and one archive, and which names, addresses and sizes the range reader accepts.
 * Each test builds its own input, and the log test writes into a fresh temporary folder.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules the launcher's jobs rest on: run results, update trust, log rotation, range bridge. */
public class LauncherRulesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test public void runFramesAndShutdownKind() {
        // The count is end minus start: 5120 − 120 = 5000. A start of −1 falls back to the third
        // value, and an end below the start gives −1.
        assertEquals(5000, RunFrames.count(120, 5120, 7));
        assertEquals(7, RunFrames.count(-1, 5120, 7));
        assertEquals(-1, RunFrames.count(500, 100, 0));
        // The kinds depend on the frame count and the flag: −1 is unconfirmed with the flag and
        // fatal without it, 0 is no_menu, and without the flag 99 is still no_menu while 100 is
        // fatal.
        assertEquals("unconfirmed", RunFrames.kind(-1, true));
        assertEquals("fatal", RunFrames.kind(-1, false));
        assertEquals("no_menu", RunFrames.kind(0, true));
        assertEquals("ok", RunFrames.kind(10, true));
        assertEquals("no_menu", RunFrames.kind(99, false));
        assertEquals("fatal", RunFrames.kind(100, false));
    }

    @Test public void updateMetadataMustBeSignedByTheKey() throws Exception {
        // A new P-256 key pair signs the payload here, so the test never relies on a stored key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String payload = "{\"version\":7}";
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        assertTrue(MetroUpdateTrust.verifyWithKey(payload, signature, key));
        assertFalse(MetroUpdateTrust.verifyWithKey("{\"version\":8}", signature, key));
        // verify, which takes no key argument, rejects a signature made with this generated key.
        assertFalse(MetroUpdateTrust.verify(payload, signature));
        assertTrue(MetroUpdateTrust.officialUrl("https://game-updates.example/a.apk"));
        // Plain http, user info in the address and an explicit port are each refused.
        assertFalse(MetroUpdateTrust.officialUrl("http://game-updates.example/a.apk"));
        assertFalse(MetroUpdateTrust.officialUrl("https://user@game-updates.example/a.apk"));
        assertFalse(MetroUpdateTrust.officialUrl("https://game-updates.example:8443/a.apk"));
    }

    @Test public void sessionLogRotatesIntoOneArchive() throws Exception {
        File log = temp.newFile("logcat.txt");
        byte[] data = new byte[25];
        for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + i);
        // With 10 bytes per file and one archive, the 25 bytes a…y end as uvwxy in the log and
        // klmnopqrst in .1. The first ten bytes are dropped because no .2 is kept.
        SessionLogWriter.capture(new ByteArrayInputStream(data), log, 10, 1);
        assertEquals("uvwxy", new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII));
        assertEquals("klmnopqrst", new String(Files.readAllBytes(new File(log + ".1").toPath()), StandardCharsets.US_ASCII));
        assertFalse(new File(log + ".2").exists());
    }

    @Test public void rangeBridgeNamesAndAddress() throws Exception {
        assertTrue(RangeResourceReader.validName("content.vfi"));
        assertTrue(RangeResourceReader.validName("Sounds.RU.vfs12"));
        assertTrue(RangeResourceReader.validName("content.upk3"));
        assertFalse(RangeResourceReader.validName("../content.vfs0"));
        assertFalse(RangeResourceReader.validName("content.exe"));
        // A path of 48 lowercase hex characters; the rejected addresses below show that the host,
        // scheme, port, path length and lack of a query all matter.
        String token = "/" + "0123456789abcdef".repeat(3);
        new RangeResourceReader("http://127.0.0.1:8080" + token, 4096, 8192);
        for (String base : new String[] {"http://10.0.0.2:8080" + token, "https://127.0.0.1:8080" + token,
                "http://127.0.0.1:8080/short", "http://127.0.0.1" + token, "http://127.0.0.1:8080" + token + "?q=1"})
            assertThrows(base, IOException.class, () -> new RangeResourceReader(base, 4096, 8192));
        // Neither 5000 and 20000 nor two equal values of 4096 are accepted as the two sizes.
        assertThrows(IOException.class, () -> new RangeResourceReader("http://127.0.0.1:8080" + token, 5000, 20000));
        assertThrows(IOException.class, () -> new RangeResourceReader("http://127.0.0.1:8080" + token, 4096, 4096));
        RangeResourceReader reader = new RangeResourceReader("http://127.0.0.1:8080" + token, 4096, 8192);
        // With these arguments the read returns 0, while a name with a space throws before
        // anything is read.
        assertEquals(0, reader.read("content.vfs0", 100, 100, 10, new byte[10]));
        assertThrows(IOException.class, () -> reader.read("bad name", 100, 0, 10, new byte[10]));
    }
}
