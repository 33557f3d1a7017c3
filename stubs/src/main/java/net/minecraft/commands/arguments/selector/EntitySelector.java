// Stand-in for Minecraft 1.20.1 (host): a parsed player target: a name or @s.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private final String target;

    public EntitySelector(String target) {
        this.target = target;
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        // Resolves only @s and player names; the game's selector also resolves @p, @a, @r, @e and
        // UUIDs.
        if (target.equals("@s")) {
            return source.m_81375_();
        }
        for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
            if (player.m_36316_().getName().equalsIgnoreCase(target)) {
                return player;
            }
        }
        throw NO_PLAYERS.create();
    }
}
