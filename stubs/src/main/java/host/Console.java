// Stand-in host console: starts the server with the mods on the class path and reads one action a line.
// Usage: Console WORLD_FOLDER [--mods id,id,...]
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: Console WORLD_FOLDER [--mods id,id,...]");
            return;
        }
        // The mod's log is printed at info level, whatever level the launcher (Maven's -q) set.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        List<String> mods = args.length >= 3 && args[1].equals("--mods") ? Arrays.asList(args[2].split(",")) : List.of();
        Host host = Host.start(Path.of(args[0]), mods, Console::print);
        host.server.startTicking();
        print("Server started on " + args[0] + " with mods " + mods + ". One action a line; 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            print("> " + text);
            if (text.startsWith("wait ")) {
                Thread.sleep((long) (Double.parseDouble(text.substring(5).trim()) * 1000));
                continue;
            }
            try {
                host.server.call(() -> {
                    run(host, text);
                    return null;
                });
            } catch (RuntimeException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                print("! " + cause.getMessage());
            }
        }
        host.stop();
        print("Server stopped.");
    }

    static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    private static void run(Host host, String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            host.command(null, line);
            return;
        }
        if (words.length >= 2 && words[1].startsWith("/")) {
            host.command(words[0], line.substring(line.indexOf('/')));
            return;
        }
        switch (words[0]) {
            case "login" -> host.login(words[1], words.length > 2 && words[2].equals("op"));
            case "logout" -> host.logout(words[1]);
            case "tp" -> host.teleport(words[1], words[2], Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
            case "where" -> print(host.where(words[1]));
            case "give" -> host.give(words[1], words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "inv" -> {
                List<String> lines = host.inventory(words[1]);
                print(words[1] + "'s inventory" + (lines.isEmpty() ? " is empty" : ":"));
                lines.forEach(entry -> print("  " + entry));
            }
            case "money" -> host.setMoney(words[1], Long.parseLong(words[2]));
            case "balance" -> print(words[1] + " has " + host.balance(words[1]));
            case "hurt", "kill" -> {
                boolean kill = words[0].equals("kill");
                int by = kill ? 2 : 3;
                String attacker = words.length > by + 1 && words[by].equals("by") ? words[by + 1] : null;
                boolean hurt = host.hurt(words[1], kill ? Float.MAX_VALUE : Float.parseFloat(words[2]), attacker);
                print(hurt ? words[1] + " was hurt" : "The damage to " + words[1] + " was cancelled");
            }
            case "entities" -> {
                List<String> lines = host.entities(words[1]);
                print(lines.size() + " entities in " + words[1]);
                lines.forEach(entry -> print("  " + entry));
            }
            case "summon" -> print(host.summon(words[1], words[2], Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                    Double.parseDouble(words[5])) ? "Summoned" : "The entity was not added");
            case "break" -> print(host.breakBlock(words[1], pos(words, 2)) ? "Broken" : "Nothing was broken");
            case "place" -> print(host.place(words[1], pos(words, 2), words[5]) ? "Placed" : "Nothing was placed");
            case "toss" -> print(host.toss(words[1], Integer.parseInt(words[2])) ? "Tossed" : "Nothing was tossed");
            case "open" -> host.open(words[1]);
            case "click" -> host.click(words[1], Integer.parseInt(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0,
                    words.length > 4 ? ClickType.valueOf(words[4].toUpperCase(java.util.Locale.ROOT)) : ClickType.PICKUP);
            case "close" -> host.close(words[1]);
            case "perm" -> host.perm(words[1], words[2]);
            case "curio" -> host.curio(words[1], words[2]);
            default -> print("! Unknown action: " + words[0]);
        }
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
}
