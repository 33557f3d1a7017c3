// Stand-in for Minecraft 1.20.1 (host): the online players; logs them in and out and keeps their data under playerdata/.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Tracks online players in join order and operator ids, and keeps each player's NBT as a
 * uuid-named file; login picks the saved dimension, or the overworld, before reading the tag, and
 * logout saves before removing.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final File folder;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();

    public PlayerList(MinecraftServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer byName(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> m_11314_() {
        return List.copyOf(players);
    }

    /**
     * The overlay flag is ignored and the message goes to the server broadcast.
     */
    public void m_240416_(Component message, boolean overlay) {
        server.broadcast(message);
    }

    public void op(UUID id) {
        operators.add(id);
    }

    public int permissionLevel(ServerPlayer player) {
        // Operators always get level 4 and everyone else 0, whereas Minecraft reads each
        // operator's level from the ops list.
        return operators.contains(player.m_20148_()) ? 4 : 0;
    }

    /** Logs a player in with their saved data (or at the world spawn when new), then posts the login event. */
    public ServerPlayer login(String name) {
        GameProfile profile = new GameProfile(offlineId(name), name);
        server.m_129927_().m_11003_(profile);
        File file = new File(folder, profile.getId() + ".dat");
        CompoundTag saved = null;
        try {
            saved = file.exists() ? NbtIo.m_128937_(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLevel level = server.m_129783_();
        if (saved != null) {
            ServerLevel savedLevel = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(saved.m_128461_("Dimension"))));
            level = savedLevel != null ? savedLevel : level;
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) {
            player.m_20258_(saved);
        } else {
            BlockPos spawn = level.m_220360_();
            player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        }
        level.addPlayer(player);
        players.add(player);
        server.broadcast(Component.m_237113_(name + " joined the game"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.m_284548_().removeEntity(player);
        // As in the game, the open menu closes when the player is removed, after their data was saved.
        player.m_6915_();
        players.remove(player);
        server.broadcast(Component.m_237113_(player.m_36316_().getName() + " left the game"));
    }

    public void save(ServerPlayer player) {
        try {
            folder.mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), new File(folder, player.m_20148_() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
