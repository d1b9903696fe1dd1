package org.welravio.base;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Test;

/**
 * The liveness check behind the clean-up of the library folders of ended JVMs.
 */
public class DLLLoaderV2Test {

    /** Run in a child JVM: prints whether this JVM counts as alive. */
    public static void main(String[] args) {
        // The printed line is the only result the parent test reads back.
        System.out.println("alive=" + DLLLoaderV2.isJavaProcessAlive(DLLLoaderV2.getCurrentPid()));
    }

    /**
     * Expects a target folder in the working directory, since the temporary folder is made inside
     * it.
     */
    @Test
    public void runningJvmCountsAsAliveWhenJpsCannotRun() throws Exception {
        // A JVM whose PATH has no jps, with its own temporary folder so no other folder is cleaned.
        File tmp = Files.createTempDirectory(Paths.get("target"), "dll-loader").toFile();
        // Uses the running JVM's java binary and class path, so the child loads the same classes.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), DLLLoaderV2Test.class.getName());
        pb.environment().put("PATH", tmp.getPath());
        // Errors are merged into the output so any failure text lands in the assertion message.
        Process p = pb.redirectErrorStream(true).start();
        // The "\\A" delimiter makes next() return the whole output at once; empty output throws
        // NoSuchElementException.
        String out = new Scanner(p.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        // The output is read to the end before waiting, so the child cannot block on a full pipe.
        p.waitFor();
        assertTrue(out, out.contains("alive=true"));
    }
}
