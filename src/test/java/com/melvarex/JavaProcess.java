/*
 * Starts a new JVM with the test run's own java binary and class path on a given main class, then
 * returns its exit code and merged output.
 */
package com.melvarex;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Runs a main class of the project in its own JVM, as a user runs the command-line tools. */
public record JavaProcess(int exitCode, String output) {

    public static JavaProcess run(Class<?> mainClass, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Four fixed slots (java, -cp, the class path and the class name) come before the
        // arguments.
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a child that fills the pipe cannot block
        // forever.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JavaProcess(process.waitFor(), output);
    }
}
