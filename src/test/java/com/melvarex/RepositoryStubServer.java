/*
 * Launches stubs/RepositoryStub.java once per test JVM as a source-file program, then sets the
 * runelite.repository property that UpdaterPipeline.fetch reads. pointAtClosedPort instead aims it
 * where connections fail.
 */
package com.melvarex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts the stand-in repository of stubs/ once for all tests, as the README starts it, and points
 * the pipeline's repository setting at it.
 */
public final class RepositoryStubServer {
    private static String url;

    private RepositoryStubServer() {
    }

    public static synchronized String start() throws Exception {
        if (url == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process process = new ProcessBuilder(java, "stubs/RepositoryStub.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("http://")) {
                System.out.println(line);
            }
            // readLine returns null when the stub's output ends, e.g. when it exits before
            // printing a URL.
            if (line == null) throw new IllegalStateException("The repository stand-in did not start");
            url = line.substring(line.indexOf("http://"));
        }
        // Set on every call, since pointAtClosedPort may have changed the property between tests.
        System.setProperty("runelite.repository", url);
        return url;
    }

    /** Points the repository setting at a local port where nothing listens. */
    public static void pointAtClosedPort() throws Exception {
        // Port 0 picks a free port, and the socket closes on leaving the try, so nothing listens
        // there when requests are made.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("runelite.repository", "http://localhost:" + socket.getLocalPort());
        }
    }
}
