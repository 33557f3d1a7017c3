// Stand-in for Minecraft 1.20.1 (host): a server player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameType = GameType.SURVIVAL;

    public GameType m_9290_() {
        return gameType;
    }

    void set(GameType gameType) {
        this.gameType = gameType;
    }
}
