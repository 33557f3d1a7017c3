// Stand-in host: does Forge's part in loading the mod and starting a server on a world folder, and carries
// out the console's actions on the server thread. Tests drive the mod through the same methods.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.deadb.deceasedcraftshops.ShopData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.permission.PermissionAPI;
import sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil;
import top.theillusivec4.curios.api.CuriosApi;

public final class Host {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    public final MinecraftServer server;
    private final Collection<String> mods;

    private Host(MinecraftServer server, Collection<String> mods) {
        this.server = server;
        this.mods = mods;
    }

    /** Loads every mod jar or folder on the class path that has a META-INF/mods.toml, as Forge would, and starts the server. */
    public static Host start(Path world, Collection<String> loadedMods, Consumer<String> out) {
        ((EventBus) MinecraftForge.EVENT_BUS).clear();
        ModLoadingContext.get().clear();
        FMLJavaModLoadingContext.begin();
        Map<String, Path> roots = new HashMap<>();
        try {
            Enumeration<URL> descriptors = Host.class.getClassLoader().getResources("META-INF/mods.toml");
            while (descriptors.hasMoreElements()) {
                URI uri = descriptors.nextElement().toURI();
                Path descriptor = uri.getScheme().equals("jar") ? jarPath(uri) : Path.of(uri);
                Matcher id = MOD_ID.matcher(Files.readString(descriptor));
                while (id.find()) {
                    roots.put(id.group(1), descriptor.getParent().getParent());
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not find the mods", e);
        }
        Set<String> ids = new HashSet<>(loadedMods);
        ids.addAll(roots.keySet());
        ModList.setup(ids, roots);
        if (ids.contains("legendarysurvivaloverhaul")) {
            ThirstUtil.registerContent();
        }
        roots.forEach(Host::construct);
        List<Path> packs = new ArrayList<>();
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.SERVER_DATA,
                source -> source.loadPacks(pack -> {
                    out.accept("Data pack " + pack.m_10446_() + ": " + pack.m_10429_().getString());
                    packs.add(pack.m_10445_().root());
                })));
        MinecraftServer server = new MinecraftServer(world, packs, out);
        List<String> dimensions = new ArrayList<>();
        server.m_129785_().forEach(level -> dimensions.add(level.m_46472_().m_135782_().toString()));
        out.accept("Dimensions: " + String.join(", ", dimensions));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        PermissionAPI.initialize();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        // Only the started event is posted; Forge also posts the about-to-start and starting
        // server events before it, so handlers of those never run here.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Host(server, ids);
    }

    private static Path jarPath(URI uri) throws IOException {
        try {
            return FileSystems.getFileSystem(uri).provider().getPath(uri);
        } catch (java.nio.file.FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
        }
    }

    /** Constructs the mod's @Mod class and registers its @Mod.EventBusSubscriber classes. */
    private static void construct(String modId, Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            List<Class<?>> classes = new ArrayList<>();
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.').replace('\\', '.');
                classes.add(Class.forName(name, false, Host.class.getClassLoader()));
            }
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    type.getDeclaredConstructor().newInstance();
                }
            }
            for (Class<?> type : classes) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // Matched on modid alone: the dist list in the annotation's value is ignored,
                // where Forge registers a subscriber only on the dists it lists.
                if (subscriber != null && subscriber.modid().equals(modId)) {
                    (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus()
                            : MinecraftForge.EVENT_BUS).register(type);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + modId, e);
        }
    }

    /** Posts the stopping event, logs everyone out, saves the world and unloads the mods' configs. */
    public void stop() {
        server.call(() -> {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.m_6846_().m_11314_().forEach(server.m_6846_()::logout);
            server.saveAll();
            return null;
        });
        server.stopTicking();
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ((EventBus) MinecraftForge.EVENT_BUS).clear();
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().byName(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public ServerPlayer login(String name, boolean op) {
        if (op) {
            server.m_6846_().op(PlayerList.offlineId(name));
        }
        return server.m_6846_().login(name);
    }

    public void logout(String name) {
        server.m_6846_().logout(player(name));
    }

    /** Runs a command as a player, or as the console when name is null; answers the command's result. */
    public int command(String name, String line) {
        return server.m_129892_().m_230957_(name == null ? server.m_129893_() : player(name).m_20203_(), line);
    }

    public ServerLevel level(String dimension) {
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension)));
        if (level == null) {
            throw new IllegalArgumentException("No dimension " + dimension);
        }
        return level;
    }

    public void teleport(String name, String dimension, double x, double y, double z) {
        player(name).m_8999_(level(dimension), x, y, z, 0.0F, 0.0F);
    }

    public String where(String name) {
        ServerPlayer player = player(name);
        return String.format(java.util.Locale.ROOT, "%s is in %s at %.1f %.1f %.1f (%s, health %.1f, food %d, saturation %.1f)", name,
                player.m_9236_().m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.f_8941_.m_9290_().m_46405_(), player.m_21223_(), player.m_36324_().m_38702_(), player.m_36324_().m_38722_());
    }

    public void give(String name, String item, int count) {
        player(name).m_150109_().m_36054_(new ItemStack(item(item), count));
    }

    private static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
    }

    public List<String> inventory(String name) {
        ServerPlayer player = player(name);
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (!player.m_150109_().m_8020_(slot).m_41619_()) {
                lines.add("slot " + slot + ": " + player.m_150109_().m_8020_(slot));
            }
        }
        if (player.f_36096_ != player.f_36095_) {
            for (int slot = 0; slot < player.f_36096_.f_38839_.size(); slot++) {
                ItemStack stack = player.f_36096_.f_38839_.get(slot).m_7993_();
                if (!stack.m_41619_()) {
                    lines.add("menu slot " + slot + ": " + stack + " (" + stack.m_41786_().getString() + ")");
                }
            }
            if (!player.f_36096_.m_142621_().m_41619_()) {
                lines.add("carried: " + player.f_36096_.m_142621_());
            }
        }
        if (mods.contains("curios")) {
            CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getCurios().forEach((type, slots) -> {
                if (!slots.getStacks().getStackInSlot(0).m_41619_()) {
                    lines.add("curio " + type + ": " + slots.getStacks().getStackInSlot(0));
                }
                if (!slots.getCosmeticStacks().getStackInSlot(0).m_41619_()) {
                    lines.add("cosmetic curio " + type + ": " + slots.getCosmeticStacks().getStackInSlot(0));
                }
            });
        }
        return lines;
    }

    private void needEconomy() {
        if (!mods.contains("deceasedcraftshops")) {
            throw new IllegalStateException("deceasedcraftshops is not loaded");
        }
    }

    public void setMoney(String name, long amount) {
        needEconomy();
        ShopData.get(server).setBalance(PlayerList.offlineId(name), amount);
    }

    public long balance(String name) {
        needEconomy();
        return ShopData.get(server).balance(PlayerList.offlineId(name));
    }

    public Entity target(String target) {
        if (target.matches("\\d+")) {
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (entity.m_19879_() == Integer.parseInt(target)) {
                        return entity;
                    }
                }
            }
            throw new IllegalArgumentException("No entity " + target);
        }
        return player(target);
    }

    /** Hurts a living target: the attack, hurt and death events are posted, and the damage applies when none is cancelled. */
    public boolean hurt(String target, float amount, String attacker) {
        if (!(target(target) instanceof LivingEntity living)) {
            throw new IllegalArgumentException(target + " cannot be hurt");
        }
        Entity by = attacker == null ? null : target(attacker);
        String type = by instanceof ServerPlayer ? "player_attack" : by != null ? "mob_attack" : amount == Float.MAX_VALUE ? "generic_kill" : "generic";
        return living.m_6469_(DamageSource.of(type, by), amount);
    }

    public List<String> entities(String dimension) {
        List<String> lines = new ArrayList<>();
        for (Entity entity : level(dimension).m_8583_()) {
            lines.add(String.format(java.util.Locale.ROOT, "%d %s at %.1f %.1f %.1f%s", entity.m_19879_(),
                    BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    entity instanceof LivingEntity living ? String.format(java.util.Locale.ROOT, " health %.1f", living.m_21223_()) : ""));
        }
        return lines;
    }

    /** Adds an entity of a registered kind to a level as /summon does; answers false when its join was cancelled. */
    public boolean summon(String dimension, String id, double x, double y, double z) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity " + id));
        ServerLevel level = level(dimension);
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            throw new IllegalArgumentException(id + " cannot be summoned");
        }
        // No spawn setup (finalizeSpawn) is run on a mob, unlike /summon without data in the game,
        // so spawn-time equipment and similar choices are missing.
        entity.m_7678_(x, y, z, 0.0F, 0.0F);
        return level.m_7967_(entity);
    }

    /** Breaks a block as a player: the break event is posted and the block goes when it is not cancelled. */
    public boolean breakBlock(String name, BlockPos pos) {
        ServerPlayer player = player(name);
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            return false;
        }
        // Only the state is replaced with air; a player's break in the game also runs the block's
        // destroy hooks and drops its items.
        return level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
    }

    /** Places a block as a player: the place event carries what was there, and the block goes in when it is not cancelled. */
    public boolean place(String name, BlockPos pos, String block) {
        ServerPlayer player = player(name);
        Level level = player.m_9236_();
        Block type = BuiltInRegistries.BLOCK.m_6612_(new ResourceLocation(block))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block " + block));
        BlockEntity replacedEntity = level.m_7702_(pos);
        BlockSnapshot snapshot = new BlockSnapshot(level.m_8055_(pos), replacedEntity == null ? null : replacedEntity.m_187480_());
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, level, pos, type.m_49966_(), player))) {
            return false;
        }
        // The state is set directly: nothing is taken from the player's hand and the block's
        // placed-by hook is not run, as both happen when a player places a block in the game.
        return level.m_7731_(pos, type.m_49966_(), 3);
    }

    /** Drops the whole stack in an inventory slot; answers false when the toss was cancelled. */
    public boolean toss(String name, int slot) {
        ServerPlayer player = player(name);
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (stack.m_41619_()) {
            return false;
        }
        player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        return player.m_36176_(stack, true) != null;
    }

    /** Opens the player's ender chest, the container every player can open. */
    public void open(String name) {
        ServerPlayer player = player(name);
        // Opened with a literal title and no ender chest block; in the game the menu comes from a
        // block that becomes the active chest, under the translatable container.enderchest title.
        player.m_5893_(new SimpleMenuProvider((id, inventory, who) ->
                new ChestMenu(MenuType.f_39962_, id, inventory, player.m_36327_(), 3), Component.m_237113_("Ender Chest")));
    }

    public void click(String name, int slot, int button, ClickType type) {
        ServerPlayer player = player(name);
        player.f_36096_.m_150399_(slot, button, type, player);
    }

    public void close(String name) {
        player(name).m_6915_();
    }

    public void perm(String name, String node) {
        PermissionAPI.grant(PlayerList.offlineId(name), node);
    }

    public void curio(String name, String item) {
        if (!mods.contains("curios")) {
            throw new IllegalStateException("curios is not loaded");
        }
        CuriosApi.getCuriosInventory(player(name)).resolve().orElseThrow().getCurios().get("back").getStacks()
                .setStackInSlot(0, new ItemStack(item(item)));
    }

    public void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickOnce();
        }
    }
}
