// Stand-in for Minecraft 1.20.1 (host): names of players who have been seen, kept in the world folder.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Keeps id-to-profile entries and saves them as an NBT compound of id to name, not as Minecraft's
 * JSON cache with expiry dates.
 */
public class GameProfileCache {
    private final File file;
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public GameProfileCache(File file) {
        this.file = file;
        try {
            if (file.exists()) {
                CompoundTag saved = NbtIo.m_128937_(file);
                for (String key : saved.m_128431_()) {
                    UUID id = UUID.fromString(key);
                    profiles.put(id, new GameProfile(id, saved.m_128461_(key)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void m_11003_(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }

    public void m_11006_() {
        CompoundTag saved = new CompoundTag();
        profiles.forEach((id, profile) -> saved.m_128359_(id.toString(), profile.getName()));
        try {
            NbtIo.m_128944_(saved, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
