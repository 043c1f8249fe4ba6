package com.dalvenor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM on the test class path, in a working directory, as a user
 * does; the trust store of the stand-in is handed on.
 */
public final class ProgramRunner
{
    public final int exitCode;
    public final String output;

    private ProgramRunner (int exitCode, String output)
    {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static ProgramRunner run (Path dir, String mainClass, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String property : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
        {
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.add(mainClass);
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                        .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor(60, TimeUnit.SECONDS);
        return new ProgramRunner(process.exitValue(), output);
    }
}
