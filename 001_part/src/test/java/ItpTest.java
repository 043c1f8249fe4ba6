/*
 * Runs the Itp program of 001_part in a child JVM inside a fresh temporary directory, then checks
 * its exit code, its console output, the status file itpstat.dat and the files it writes. Each
 * test gets its own DataBankServer on a free port with a 1048576-byte upload limit, started before
 * the test and stopped after it. settings() copies the sample itp.ini with Port set to that
 * server's port, so it has to run before any send or receive that should reach the server. This
 * version writes status codes as C followed by two digits.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvenor.ProgramRunner;
import com.dalvenor.TinyProxy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DataBankServer;

/** Itp of 001_part run as a user runs it, against the data bank stand-in. */
class ItpTest
{
  @TempDir
  Path dir;

  private DataBankServer server;

  @BeforeEach
  void start() throws Exception
  {
    // Port 0 lets the system pick a free port; settings() reads the chosen port back through
    // server.port().
    server = new DataBankServer(0, 1048576);
    Files.createDirectory(dir.resolve("download"));
    // one.txt is 23 bytes in two lines; two.txt is 9 bytes in one line with no final newline. The
    // expected responses in sendThenReceive count exactly these.
    Files.writeString(dir.resolve("one.txt"), "first line\nsecond line\n");
    Files.writeString(dir.resolve("two.txt"), "only line");
    // upload.lst lists the two files to send, one name per line.
    Files.writeString(dir.resolve("upload.lst"), "one.txt\ntwo.txt\n");
  }

  @AfterEach
  void stop()
  {
    server.stop();
  }

  /** Writes the sample itp.ini, pointed at the stand-in, with the changes given as key, value. */
  private void settings(String... changes) throws Exception
  {
    Properties ini = new Properties();
    // The sample itp.ini is read from the test JVM's working directory, not from dir, so the
    // sample has to be there when the tests run.
    try (FileInputStream in = new FileInputStream("itp.ini")) {
      ini.load(in);
    }
    ini.setProperty("Port", String.valueOf(server.port()));
    // changes come in key, value pairs; an odd count makes changes[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < changes.length; i += 2) {
      // A null value removes the key. startupErrors uses this to drop DataBankIdNbr and get C30.
      if (changes[i + 1] == null)
        ini.remove(changes[i]);
      else
        ini.setProperty(changes[i], changes[i + 1]);
    }
    try (FileOutputStream out = new FileOutputStream(dir.resolve("itp.ini").toFile())) {
      // Properties.store escapes characters such as '=' and ':' and writes a timestamp comment, so
      // the file is not a byte copy of the sample.
      ini.store(out, null);
    }
  }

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
    // There is no itp.ini in dir yet, and with no arguments Itp exits with 234 and reports C22;
    // 234 is 256 minus 22.
    assertEquals(234, itp().exitCode);
    assertEquals("Overall status        = Not Done\nStatusCode=C22", status());

    // Still without itp.ini, giving a command changes the result to C23.
    itp("send");
    assertTrue(status().endsWith("StatusCode=C23"));

    settings("DataBankIdNbr", null);
    itp("send");
    assertTrue(status().endsWith("StatusCode=C30"));

    // With itplock present Itp must leave itpstat.dat untouched, so the text written here has to
    // survive the run.
    Files.writeString(dir.resolve("itpstat.dat"), "previous");
    Files.createFile(dir.resolve("itplock"));
    assertTrue(itp("send").output.contains("ITP program already running."));
    assertEquals("previous", status());
  }

  @Test
  void sendThenReceive() throws Exception
  {
    settings();
    ProgramRunner run = itp("send");
    assertTrue(run.output.contains("Number of files sent: 2"));
    assertEquals("Overall status        = Done\nStatusCode=C00", status());

    Path download = dir.resolve("download");
    // Because msg00007.csm already exists, the new responses are expected to be numbered msg00008
    // and msg00009.
    Files.writeString(download.resolve("msg00007.csm"), "earlier");
    itp("receive");
    assertTrue(status().endsWith("StatusCode=C00"));
    assertEquals("Response to one.txt: 23 bytes, 2 lines\r\n",
      Files.readString(download.resolve("msg00008.csm")));
    assertEquals("Response to two.txt: 9 bytes, 1 lines\r\n",
      Files.readString(download.resolve("msg00009.csm")));
    // download.lst is expected to hold the absolute path of each new file, one per line, in
    // numbering order.
    assertEquals(download.resolve("msg00008.csm").toAbsolutePath() + "\n"
      + download.resolve("msg00009.csm").toAbsolutePath() + "\n",
      Files.readString(dir.resolve("download.lst")));

    // The first receive emptied the pending responses, so a second receive still ends C00 but
    // writes no msg00010.csm.
    itp("receive");
    assertTrue(status().endsWith("StatusCode=C00"));
    assertFalse(Files.exists(download.resolve("msg00010.csm")));
  }

  @Test
  void wrongPasswordAndMissingUploadFile() throws Exception
  {
    settings("Password", "WrongPass");
    itp("send");
    assertTrue(status().endsWith("StatusCode=C25"));

    settings("UploadFile", "missing.lst");
    itp("send");
    assertTrue(status().endsWith("StatusCode=C31"));
  }

  @Test
  void sendThenReceiveThroughTheProxy() throws Exception
  {
    TinyProxy proxy = new TinyProxy(dir);
    try {
      settings("ProxyHostName", "127.0.0.1", "ProxyPort", String.valueOf(proxy.port));
      itp("send");
      itp("receive");
      assertTrue(status().endsWith("StatusCode=C00"));
      // Two sent files give msg00001 and msg00002 in this fresh directory, so the existence of the
      // second shows that both arrived.
      assertTrue(Files.exists(dir.resolve("download").resolve("msg00002.csm")));
      // the upload, the download and its verification
      assertEquals(3, proxy.connectRequests());
    } finally {
      // The proxy is stopped in finally, so a failed assertion does not leave tinyproxy running.
      proxy.stop();
    }
  }
}
