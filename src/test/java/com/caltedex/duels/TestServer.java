package com.caltedex.duels;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/** Starts the stand-in host on a world folder with the mod loaded and keeps what the console would print. */
final class TestServer implements AutoCloseable {
    /**
     * Every line the host prints is appended here for the life of the server, across restarts.
     */
    final List<String> out = new ArrayList<>();
    final Path world;
    /**
     * Kept so that configure and restartWithDamagedRun come back with the mods given at
     * construction.
     */
    final String[] mods;
    Host host;

    TestServer(Path world, String... mods) {
        this.world = world;
        this.mods = mods;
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
        // Only lines printed after this index are returned, so earlier output never leaks into
        // this command's answer.
        int from = out.size();
        if (line.startsWith("/")) {
            // A null name runs the command as the console.
            host.command(null, line);
        } else {
            // The name is the text before the first space and the command starts at the first
            // slash, so a named line needs both.
            host.command(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf('/')));
        }
        // Empty when the command printed nothing.
        return String.join("\n", out.subList(from, out.size()));
    }

    /** Lays out an arena as staff would (spawns 5 blocks either side of 0,0 on the flat floor) and publishes it. */
    void setUpArena(String arena, String dimension) {
        // Staff logs in only once, so a second arena can be set up on the same server.
        if (host.server.m_6846_().byName("Staff") == null) {
            host.login("Staff", true);
        }
        run("Staff /dueladmin arena visit " + arena);
        // Spawn 1 is at x 5.5 and spawn 2 at x -4.5, block centres 5 blocks either side of 0.5;
        // the spectator point is at z 8.5.
        host.teleport("Staff", dimension, 5.5, 64, 0.5);
        run("Staff /dueladmin arena setspawn " + arena + " 1");
        host.teleport("Staff", dimension, -4.5, 64, 0.5);
        run("Staff /dueladmin arena setspawn " + arena + " 2");
        host.teleport("Staff", dimension, 0.5, 64, 8.5);
        run("Staff /dueladmin arena setspectator " + arena);
        // A failed validation throws with the whole console log as the message.
        if (!run("Staff /dueladmin arena validate " + arena).contains("validation passed")) {
            throw new IllegalStateException(said());
        }
        run("Staff /dueladmin arena enable " + arena);
        run("Staff /dueladmin leave");
    }

    /** Publishes the 1v1 arena and starts an item duel between A (a diamond) and B (an emerald). */
    void itemDuel() {
        offerItemDuel();
        run("A /duel confirm B");
    }

    /** Everything before the challenger's confirmation of an item duel. */
    void offerItemDuel() {
        setUpArena("1v1", "runeveilduels:duel_1v1");
        host.login("A", false);
        host.login("B", false);
        host.give("A", "minecraft:diamond", 1);
        host.give("B", "minecraft:emerald", 1);
        run("A /duel challenge B item");
        run("B /duel accept A item");
    }

    /** Changes values in one of the mod's config files and restarts on the same world so they are read. */
    void configure(String file, String... replacements) throws java.io.IOException {
        Path path = world.resolve("serverconfig").resolve(file);
        String text = java.nio.file.Files.readString(path);
        // Replacements come in pairs, old text then new, and every occurrence is replaced; old
        // text that is absent changes nothing.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        java.nio.file.Files.writeString(path, text);
        restart(mods);
    }

    /** Stops, damages the stored run or match under PATH in the mod's saved data on disk (a snapshot row without its player), and starts again. */
    void restartWithDamagedRun(String... path) throws java.io.IOException {
        // The server is stopped before the file is read and rewritten, and the restart then reads
        // the edited copy.
        host.stop();
        java.io.File file = world.resolve("data/caltedex_duels.dat").toFile();
        CompoundTag root = NbtIo.m_128937_(file);
        CompoundTag tag = root.m_128469_("data");
        for (String key : path) {
            tag = tag.m_128469_(key);
        }
        // One empty compound stands for a snapshot row without its player; the whole Active tag is
        // replaced by this one.
        ListTag rows = new ListTag();
        rows.add(new CompoundTag());
        CompoundTag run = new CompoundTag();
        run.m_128365_("Snapshots", rows);
        tag.m_128365_("Active", run);
        NbtIo.m_128944_(root, file);
        start(mods);
    }

    /** Ticks at the real pace, for the timers that the mod measures on the wall clock. */
    void waitSeconds(double seconds) throws InterruptedException {
        // 20 ticks with a 50 ms sleep each per second, rounded up: 1.5 seconds is 30 ticks, 0.01
        // seconds is 1.
        for (int i = 0; i < seconds * 20; i++) {
            host.runTicks(1);
            Thread.sleep(50);
        }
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
