/*
 * Runs the QRXS main class in a child JVM inside a temporary directory for commands that contact
 * no server. It checks the exit code, the console output, qrxsstat.dat and the qrxs.properties
 * that QRXS rewrites. settings() writes qrxs.properties only when given text but always reads it
 * back, so settings(null) returns whatever QRXS left in the file.
 */
package com.dalvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torverio.dalvenor.NPDBCrypt;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The QRXS commands that need no server, run as a user runs them. */
class QrxsCommandTest
{
    @TempDir
    Path dir;

    private ProgramRunner qrxs (String... args) throws Exception
    {
        return ProgramRunner.run(dir, "com.dalvenor.QRXS", args);
    }

    private Properties settings (String text) throws Exception
    {
        Path file = dir.resolve("qrxs.properties");
        if (text != null)
        {
            Files.writeString(file, text);
        }
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile()))
        {
            settings.load(in);
        }
        return settings;
    }

    private String status () throws Exception
    {
        return Files.readString(dir.resolve("qrxsstat.dat"));
    }

    @Test
    void encodeStoresTheHashOfThePassword () throws Exception
    {
        settings("DBID=5500000000001\nUserID=SAMPLEUSER\nPassword=old\n");
        ProgramRunner run = qrxs("encode", "Secret1");
        assertEquals(0, run.exitCode);
        assertEquals("Overall status        = Done\nStatusCode=C00", status());
        Properties settings = settings(null);
        // The stored Password must be NPDBCrypt.hash of the new value, not the value itself, and
        // DBID and UserID must keep their values.
        assertEquals(NPDBCrypt.hash("Secret1"), settings.getProperty("Password"));
        assertEquals("5500000000001", settings.getProperty("DBID"));
        assertEquals("SAMPLEUSER", settings.getProperty("UserID"));
    }

    @Test
    void encodeProxyPasswordEncryptsWithTheUserId () throws Throwable
    {
        settings("DBID=5500000000001\nUserID=SAMPLEUSER\n");
        // This check reads C00 from the console output rather than from the status file.
        assertTrue(qrxs("encodeproxypwd", "Proxy#1").output.contains("Status Code: C00"));
        String stored = settings(null).getProperty("ProxyPassword");
        assertNotEquals("Proxy#1", stored);
        // The proxy password is expected to be encrypted with the UserID as key word. Initializing
        // with SAMPLEUSER before decrypt, as ItpUtil.decode does, must give the plain value back.
        NPDBCrypt.initialize("SAMPLEUSER");
        assertEquals("Proxy#1", NPDBCrypt.decrypt(stored));

        // With the UserID line removed, encodeproxypwd ends in C30.
        settings("DBID=5500000000001\n");
        qrxs("encodeproxypwd", "Proxy#1");
        assertTrue(status().endsWith("StatusCode=C30"));
    }

    @Test
    void showVersion () throws Exception
    {
        ProgramRunner run = qrxs("showversion");
        assertTrue(run.output.contains("QRXS Version: 1.05"));
        assertEquals(0, run.exitCode);
    }

    @Test
    void errorsEndNotDoneWithTheirCode () throws Exception
    {
        ProgramRunner run = qrxs("fetch");
        // An unknown command prints the usage text, exits with 234 and writes C22.
        assertTrue(run.output.startsWith("Usage: java QRXS [send | receive"));
        assertEquals(234, run.exitCode);
        assertEquals("Overall status        = Not Done\nStatusCode=C22", status());

        // DBID is left out, so receive fails with C30 and exit code 226, which is 256 minus 30.
        settings("UserID=SAMPLEUSER\nPassword=x\nDownloadDir=.\n");
        assertEquals(226, qrxs("receive").exitCode);
        assertTrue(status().endsWith("StatusCode=C30"));

        // With qrxslock present even showversion stops with C43. Unlike in the Itp tests, the
        // status file is written here, and the lock file stays in place.
        Files.createFile(dir.resolve("qrxslock"));
        qrxs("showversion");
        assertTrue(status().endsWith("StatusCode=C43"));
        assertTrue(Files.exists(dir.resolve("qrxslock")));
    }
}
