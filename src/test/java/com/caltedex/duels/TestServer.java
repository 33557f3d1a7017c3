package com.caltedex.duels;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** Starts the stand-in host on a world folder with the mod loaded and keeps what the console would print. */
final class TestServer implements AutoCloseable {
    final List<String> out = new ArrayList<>();
    final Path world;
    Host host;

    TestServer(Path world, String... mods) {
        this.world = world;
        start(mods);
    }

    void start(String... mods) {
        host = Host.start(world, Arrays.asList(mods), out::add);
    }

    void restart(String... mods) {
        host.stop();
        start(mods);
    }

    /** Runs "NAME /command" or "/command" (as the console) and answers what the command printed. */
    String run(String line) {
        int from = out.size();
        if (line.startsWith("/")) {
            host.command(null, line);
        } else {
            host.command(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf('/')));
        }
        return String.join("\n", out.subList(from, out.size()));
    }

    void ticks(int count) {
        host.runTicks(count);
    }

    String said() {
        return String.join("\n", out);
    }

    @Override
    public void close() {
        host.stop();
    }
}
