package com.daltavia.vpn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A program that a test starts, its output in a log; closing it ends it and its children. */
final class Program implements AutoCloseable {
    final Process process;
    final Path log;

    Program(List<String> command) throws Exception {
        log = Files.createTempFile("wsnet", ".log");
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /** wsnet as a user starts it, in a JVM of its own, from the project root where tapd is. */
    static Program wsnet(String... args) throws Exception {
        return in(List.of(), args);
    }

    /** wsnet started behind a command prefix, such as ip netns exec NS. */
    static Program in(List<String> prefix, String... args) throws Exception {
        final List<String> command = new ArrayList<>(prefix);
        command.addAll(List.of(
                ProcessHandle.current().info().command().orElseThrow(),
                "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        return new Program(command);
    }

    /** Open file descriptors of the program. */
    int fds() {
        return Path.of("/proc", String.valueOf(process.pid()), "fd").toFile().list().length;
    }

    /** Lines of the log holding text. */
    long count(String text) throws Exception {
        return Files.readAllLines(log).stream().filter(l -> l.contains(text)).count();
    }

    /** Waits up to 20 s until the log holds text n times. */
    boolean await(String text, long n) throws Exception {
        for (int i = 0; i < 200 && count(text) < n; i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        return count(text) >= n;
    }

    @Override
    public void close() throws Exception {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly().waitFor();
        Files.delete(log);
    }
}
