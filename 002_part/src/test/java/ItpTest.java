/*
 * Runs the Itp program of 002_part in a child JVM inside a temporary directory and checks
 * itpstat.dat. Here the status code is a signed number such as -22, where 001_part writes C22.
 * Tests that need a server start their own DataBankServer on a free port and stop it in finally.
 * sampleSettings() must run before Itp so that itp.ini points at that server.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvenor.ProgramRunner;
import com.dalvenor.TinyProxy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DataBankServer;

/** Itp of 002_part run as a user runs it; this version writes the status code as a number. */
class ItpTest
{
  @TempDir
  Path dir;

  private ProgramRunner itp(String... args) throws Exception
  {
    return ProgramRunner.run(dir, "Itp", args);
  }

  private String status() throws Exception
  {
    return Files.readString(dir.resolve("itpstat.dat"));
  }

  @Test
  void startupErrors() throws Exception
  {
    // With no arguments and no itp.ini, the result is exit code 234 and status -22, the same as in
    // 001_part.
    assertEquals(234, itp().exitCode);
    assertEquals("Overall status        = Not Done\nStatusCode=-22", status());

    itp("receive");
    assertTrue(status().endsWith("StatusCode=-23"));

    // An itp.ini with a Password but no DataBankIdNbr ends in -30.
    Files.writeString(dir.resolve("itp.ini"), "Payuchrg=AnGt0p2ae2uSOA6OkF2nBr==\n");
    itp("receive");
    assertTrue(status().endsWith("StatusCode=-30"));

    // Adding DataBankIdNbr next to a plain-text Password still gives -30.
    Files.writeString(dir.resolve("itp.ini"), "DataBankIdNbr=5500000000001\nPassword=SamplePass1\n");
    itp("receive");
    assertTrue(status().endsWith("StatusCode=-30"));

    Files.writeString(dir.resolve("itpstat.dat"), "previous");
    Files.createFile(dir.resolve("itplock"));
    // The lock file stops the run before it writes itpstat.dat, so the earlier content stays.
    assertTrue(itp("send").output.contains("ITP program already running."));
    assertEquals("previous", status());
  }

  /** Writes the sample itp.ini, pointed at the stand-in, with the lines given added, and a file to send. */
  private void sampleSettings(DataBankServer server, String moreLines) throws Exception
  {
    // Port is set by plain text replacement, so the sample must contain exactly Port=8443, or the
    // port stays unchanged. moreLines is appended after the sample's last line, so the sample
    // needs a final newline for the first added key to start a line of its own.
    Files.writeString(dir.resolve("itp.ini"), Files.readString(Path.of("itp.ini"))
      .replace("Port=8443", "Port=" + server.port()) + moreLines);
    // createDirectory throws if download already exists, so this may run only once per test.
    Files.createDirectory(dir.resolve("download"));
    Files.writeString(dir.resolve("query.txt"), "one line\n");
    Files.writeString(dir.resolve("upload.lst"), "query.txt\n");
  }

  @Test
  void sendThenReceiveWithTheEncodedSamplePassword() throws Exception
  {
    DataBankServer server = new DataBankServer(0, 1048576);
    try {
      sampleSettings(server, "");
      // One name in upload.lst gives one sent file and status 0.
      assertTrue(itp("send").output.contains("Number of files sent: 1"));
      assertEquals("Overall status        = Done\nStatusCode=0", status());

      itp("receive");
      assertTrue(status().endsWith("StatusCode=0"));
      // DataBankServer's response states the size and line count of query.txt: 9 bytes, one line.
      assertEquals("Response to query.txt: 9 bytes, 1 lines\r\n",
        Files.readString(dir.resolve("download").resolve("msg00001.csm")));
      assertEquals(dir.resolve("download").resolve("msg00001.csm").toAbsolutePath() + "\n",
        Files.readString(dir.resolve("download.lst")));
    } finally {
      server.stop();
    }
  }

  @Test
  void sendThenReceiveThroughTheProxy() throws Exception
  {
    DataBankServer server = new DataBankServer(0, 1048576);
    TinyProxy proxy = new TinyProxy(dir);
    try {
      // The proxy host and port are appended as extra itp.ini lines.
      sampleSettings(server, "ProxyHostName=127.0.0.1\nProxyPort=" + proxy.port + "\n");
      itp("send");
      itp("receive");
      assertTrue(status().endsWith("StatusCode=0"));
      assertTrue(Files.exists(dir.resolve("download").resolve("msg00001.csm")));
      // the upload, the download and its verification
      assertEquals(3, proxy.connectRequests());
    } finally {
      proxy.stop();
      // The proxy is stopped first and the server second; both stops run even when an assertion
      // fails.
      server.stop();
    }
  }
}
