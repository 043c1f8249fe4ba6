/*
 * Runs the QRXS jobs against a DataBankServer that caps uploads at 4096 bytes. qrxs.properties is
 * copied from the working directory with localhost:8443 replaced by the server's port. upload()
 * writes the named files and an upload.lst that lists them in order. Responses the server makes
 * for a request become pending only from the next request on. So a send downloads the responses to
 * the previous upload, and a later receive picks up its own, an order the first test depends on.
 */
package com.dalvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torverio.dalvenor.NPDBCrypt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DataBankServer;

/** The QRXS jobs against the data bank stand-in, from the sample qrxs.properties. */
class QrxsServerTest
{
    /**
     * GOOD is well-formed. BAD leaves subject unclosed, so the XML parser in DataBankServer
     * rejects it.
     */
    private static final String GOOD = "<query><subject id=\"7\"/></query>\n";
    private static final String BAD = "<query><subject></query>\n";

    @TempDir
    Path dir;
    private DataBankServer server;

    @BeforeEach
    void start () throws Exception
    {
        server = new DataBankServer(0, 4096);
        Files.createDirectory(dir.resolve("download"));
        // This is plain text replacement, so the sample must contain localhost:8443 exactly, or
        // the URLs keep their original port.
        Files.writeString(dir.resolve("qrxs.properties"), Files.readString(Path.of("qrxs.properties"))
                        .replace("localhost:8443", "localhost:" + server.port()));
    }

    @AfterEach
    void stop ()
    {
        server.stop();
    }

    private ProgramRunner qrxs (String... args) throws Exception
    {
        return ProgramRunner.run(dir, "com.dalvenor.QRXS", args);
    }

    private void upload (String... namesAndContents) throws Exception
    {
        StringBuilder list = new StringBuilder();
        // The arguments alternate between file name and content.
        for (int i = 0; i < namesAndContents.length; i += 2)
        {
            Files.writeString(dir.resolve(namesAndContents[i]), namesAndContents[i + 1]);
            list.append(namesAndContents[i]).append('\n');
        }
        Files.writeString(dir.resolve("upload.lst"), list);
    }

    @Test
    void sendRejectsMalformedQueriesAndResponsesComeWithTheNextRequest () throws Exception
    {
        upload("good.xml", GOOD, "bad.xml", BAD);
        ProgramRunner run = qrxs("send");
        // Here bad.xml is rejected with code 03 and good.xml is accepted, and one rejection out of
        // two files gives C13.
        assertTrue(run.output.contains("File \"bad.xml\" was rejected for processing (03)"));
        assertTrue(run.output.contains("Status Code: C13"));

        // This send moves the response to good.xml into the pending list and downloads it; the
        // response to second.xml waits for the next request.
        upload("second.xml", GOOD);
        run = qrxs("send");
        assertTrue(run.output.contains("Received 1 response(s)\nStatus Code: C00"));
        String first = Files.readString(dir.resolve("download.lst")).trim();
        // download.lst holds a single name here, which the test resolves inside the download
        // directory.
        assertTrue(Files.readString(dir.resolve("download").resolve(first)).contains("query=\"good.xml\""));

        run = qrxs("receive");
        assertTrue(run.output.contains("Received 1 response(s)\nStatus Code: C00"));
        String second = Files.readString(dir.resolve("download.lst")).trim();
        assertTrue(Files.readString(dir.resolve("download").resolve(second)).contains("query=\"second.xml\""));
        // Both responses were downloaded and verified, so nothing is left pending and a third call
        // receives 0.
        assertTrue(qrxs("receive").output.contains("Received 0 response(s)\nStatus Code: C00"));
    }

    @Test
    void uploadErrors () throws Exception
    {
        // When every file is malformed the result is C09 rather than the partial C13.
        upload("bad.xml", BAD, "worse.xml", "<query>");
        assertTrue(qrxs("send").output.contains("Status Code: C09"));

        // 5000 x characters put the request body over the 4096-byte cap, which gives C08.
        upload("big.xml", "<query>" + "x".repeat(5000) + "</query>");
        assertTrue(qrxs("send").output.contains("Status Code: C08"));

        // encode stores the hash of a wrong password in qrxs.properties, so the next receive fails
        // authentication with C02.
        qrxs("encode", "WrongPass");
        assertTrue(qrxs("receive").output.contains("Status Code: C02"));
    }

    @Test
    void changePasswordStoresTheNewHash () throws Exception
    {
        assertTrue(qrxs("changepassword", "NewPass9").output.contains("Status Code: C00"));
        // Properties.store escapes any '=' in the hash as \=, so the expected text is escaped the
        // same way.
        assertTrue(Files.readString(dir.resolve("qrxs.properties"))
                        .contains(NPDBCrypt.hash("NewPass9").replace("=", "\\=")));
        // A receive after the change must authenticate with the new hash, which shows the server
        // took the new password.
        assertTrue(qrxs("receive").output.contains("Status Code: C00"));
    }

    @Test
    void resetPassword () throws Exception
    {
        ProgramRunner run = qrxs("resetpassword", "OTHERUSER");
        assertTrue(run.output.contains("New Password: "));
        assertTrue(run.output.contains("Status Code: C00"));
        // A user unknown under the DBID gives C62.
        assertTrue(qrxs("resetpassword", "NOBODY").output.contains("Status Code: C62"));
    }

    @Test
    void sendThroughTheApi () throws Exception
    {
        upload("good.xml", GOOD);
        // Configuration is an inner class of QRXS, so it is created through the client instance.
        // The three servlet URLs are then set explicitly to this server's port.
        QRXS client = new QRXS();
        QRXS.Configuration configuration = client.new Configuration(
                        "5500000000001", "SAMPLEUSER", "SamplePass1", dir.resolve("download").toString());
        String url = "https://localhost:" + server.port() + "/qrxs/servlet/";
        configuration.setInputURL(url + "XMLInputServlet");
        configuration.setOutputURL(url + "XMLOutputServlet");
        configuration.setVerifyURL(url + "XMLResponseVerificationServlet");
        // send returns the formatted status code, C00 on success.
        assertEquals("C00", client.send(configuration, List.of(dir.resolve("good.xml").toString()),
                        new ArrayList<String>(), new ArrayList<QRXS.ErrorFile>()));
    }
}
