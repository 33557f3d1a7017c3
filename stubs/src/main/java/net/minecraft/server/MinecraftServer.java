// Stand-in for Minecraft 1.20.1 (host): the server: its levels (the overworld plus one per dimension file in
// the data packs it was given), players, commands, a 20-ticks-a-second clock and the world folder.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private static final Pattern LAYER = Pattern.compile("\"block\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"height\"\\s*:\\s*(\\d+)");
    private final Path worldDir;
    private final Consumer<String> out;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private int tickCount;
    private volatile boolean running;
    private Thread thread;

    /** Opens the world folder: the overworld is flat; each data-pack dimension file adds a level with its flat layers. */
    public MinecraftServer(Path worldDir, List<Path> dataPackRoots, Consumer<String> out) {
        this.worldDir = worldDir;
        this.out = out;
        this.playerList = new PlayerList(this, worldDir.resolve("playerdata").toFile());
        this.profileCache = new GameProfileCache(worldDir.resolve("usercache.dat").toFile());
        addLevel(Level.f_46428_, "{\"layers\": [{\"block\": \"minecraft:bedrock\", \"height\": 1}, {\"block\": \"minecraft:stone\", \"height\": 124},"
                + " {\"block\": \"minecraft:dirt\", \"height\": 2}, {\"block\": \"minecraft:grass_block\", \"height\": 1}]}");
        for (Path root : dataPackRoots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(f -> f.getNameCount() >= 2 && f.getParent().getFileName().toString().equals("dimension")
                        && f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    String namespace = data.relativize(file).getName(0).toString();
                    String name = file.getFileName().toString().replace(".json", "");
                    addLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(namespace, name)), Files.readString(file));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void addLevel(ResourceKey<Level> key, String json) {
        List<BlockState> layers = new ArrayList<>();
        Matcher matcher = LAYER.matcher(json);
        while (matcher.find()) {
            BlockState state = BuiltInRegistries.BLOCK.m_6612_(new ResourceLocation(matcher.group(1))).orElse(Blocks.f_50069_).m_49966_();
            for (int i = 0; i < Integer.parseInt(matcher.group(2)); i++) {
                layers.add(state);
            }
        }
        ResourceLocation id = key.m_135782_();
        File folder = key == Level.f_46428_ ? worldDir.toFile()
                : worldDir.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_()).toFile();
        levels.put(key, new ServerLevel(this, key, layers, folder));
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    public int m_129921_() {
        return tickCount;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public Commands m_129892_() {
        return commands;
    }

    /** The mean length of the last 100 ticks, in milliseconds. */
    public float m_129903_() {
        // A plain mean of up to 100 stored tick times; Minecraft keeps a running average, 0.8
        // times the old value plus 0.2 times the newest tick.
        long total = 0;
        int counted = Math.min(tickCount, tickTimes.length);
        for (int i = 0; i < counted; i++) {
            total += tickTimes[i];
        }
        return counted == 0 ? 0.0F : total / (float) counted / 1_000_000.0F;
    }

    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, null, "Server", 4);
    }

    /** One tick: queued tasks, then the tick events around the levels and players. */
    public void tickOnce() {
        long start = System.nanoTime();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        levels.values().forEach(ServerLevel::tick);
        playerList.m_11314_().forEach(ServerPlayer::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }

    /** Runs the clock on its own thread, 20 ticks a second. */
    public void startTicking() {
        running = true;
        thread = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                tickOnce();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Server thread");
        thread.start();
    }

    /** Runs work on the server thread (or at once when no clock runs) and waits for it. */
    public <T> T call(Callable<T> work) {
        if (thread == null || Thread.currentThread() == thread) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.join();
    }

    public void stopTicking() {
        running = false;
        if (thread != null && Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    public void saveAll() {
        playerList.m_11314_().forEach(playerList::save);
        levels.values().forEach(ServerLevel::save);
        profileCache.m_11006_();
    }

    public void tell(String name, Component message) {
        out.accept("[to " + name + "] " + render(message));
    }

    public void broadcast(Component message) {
        out.accept("[broadcast] " + render(message));
    }

    public void print(String line) {
        out.accept(line);
    }

    /** Plain text without colour codes; a clickable part is followed by its command in braces. */
    public static String render(Component component) {
        StringBuilder text = new StringBuilder(component.contents().replaceAll("§.", ""));
        component.m_7360_().forEach(sibling -> text.append(render(sibling)));
        ClickEvent click = component.m_7383_().m_131182_();
        if (click != null) {
            text.append("{").append(click.m_130623_()).append("}");
        }
        return text.toString();
    }
}
