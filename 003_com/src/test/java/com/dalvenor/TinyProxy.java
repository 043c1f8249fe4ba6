/*
 * Starts the tinyproxy program on a free localhost port, with its config and log in the given
 * directory, and waits until that port accepts connections. connectRequests() counts the CONNECT
 * requests in the log as it stands when called, and stop() ends the process.
 */
package com.dalvenor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's tinyproxy on a free port of localhost, started for a test in a directory of its own;
 * its log tells how many CONNECT requests went through it.
 */
public final class TinyProxy
{
    public final int port;
    private final Path log;
    private final Process process;

    public TinyProxy (Path dir) throws Exception
    {
        // Opening and closing a socket on port 0 yields a free port number to write into the
        // config.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        log = dir.resolve("tinyproxy.log");
        Path config = dir.resolve("tinyproxy.conf");
        Files.writeString(config, "Port " + port + "\nListen 127.0.0.1\nLogFile \"" + log
                        + "\"\nLogLevel Connect\n");
        // The proxy's output and errors go to tinyproxy.out, the file named in the failure message
        // below.
        process = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString())
                        .redirectErrorStream(true).redirectOutput(dir.resolve("tinyproxy.out").toFile()).start();
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, until a connection to the
        // port succeeds.
        for (int tries = 0; tries < 100; tries++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            } catch (IOException e)
            {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("tinyproxy did not start, see " + dir.resolve("tinyproxy.out"));
    }

    public long connectRequests () throws IOException
    {
        // Counts the log lines that contain "): CONNECT ", reading the log as it is at the moment
        // of the call.
        return Files.readAllLines(log).stream().filter(line -> line.contains("): CONNECT ")).count();
    }

    public void stop ()
    {
        process.destroy();
    }
}
