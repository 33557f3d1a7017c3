// Stand-in for Minecraft 1.20.1 (host): a connected player on the server.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Tracks game mode, camera, respawn point and menu counter for a player, posts Forge events on
 * ticks, dimension changes and menu opens, and sends chat to the server's tell and broadcast.
 */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl();
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    private final MinecraftServer server;
    private Entity camera = this;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    public void m_8999_(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        camera = this;
        ServerLevel from = m_284548_();
        if (from != target) {
            from.removeEntity(this);
            level = target;
            m_7678_(x, y, z, yaw, pitch);
            target.addPlayer(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), target.m_46472_()));
        } else {
            m_7678_(x, y, z, yaw, pitch);
        }
    }

    public boolean m_143403_(GameType mode) {
        if (f_8941_.m_9290_() == mode) {
            return false;
        }
        f_8941_.set(mode);
        Abilities abilities = m_150110_();
        abilities.f_35937_ = mode == GameType.CREATIVE;
        abilities.f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35936_ = abilities.f_35934_;
        abilities.f_35935_ = mode == GameType.SPECTATOR || mode == GameType.CREATIVE && abilities.f_35935_;
        if (mode != GameType.SPECTATOR) {
            camera = this;
        }
        return true;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    public void m_9213_(Entity entity) {
        camera = entity == null ? this : entity;
    }

    public Entity m_8954_() {
        return camera;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public boolean m_20310_(int level) {
        return server.m_6846_().permissionLevel(this) >= level;
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(server, this, m_36316_().getName(), server.m_6846_().permissionLevel(this));
    }

    /** Opens a menu: the open menu is set first, then Forge's open event is posted. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (f_36096_ != f_36095_) {
            m_6915_();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, m_150109_(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void m_213846_(Component message) {
        server.tell(m_36316_().getName(), message);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Action-bar texts (timers) flash on the client; the console leaves them out.
        if (!actionBar) {
            server.tell(m_36316_().getName(), message);
        }
    }

    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        // Creative and spectator players skip the base tick entirely here, while Minecraft ticks
        // every server player whatever the mode.
        if (f_8941_.m_9290_() == GameType.SURVIVAL || f_8941_.m_9290_() == GameType.ADVENTURE) {
            super.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt) {
            m_36324_().m_38703_(0.1F);
        }
        return hurt;
    }

    /** An uncancelled death drops the inventory and respawns the player at their respawn point. */
    @Override
    protected void die(DamageSource source) {
        server.broadcast(Component.m_237113_(m_36316_().getName() + " died (" + source + ")"));
        for (int i = 0; i < m_150109_().m_6643_(); i++) {
            ItemStack stack = m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                m_36176_(stack, true);
            }
        }
        m_150109_().m_6211_();
        // Health is restored and effects are cleared on the same player object, with no
        // keepInventory check, whereas Minecraft waits for the client to respawn and then creates
        // a new ServerPlayer.
        m_21153_(m_21233_());
        m_21219_();
        ServerLevel respawnLevel = server.m_129880_(respawnDimension);
        BlockPos spawn = respawnPosition != null && respawnLevel != null ? respawnPosition : server.m_129783_().m_220360_();
        m_8999_(respawnPosition != null && respawnLevel != null ? respawnLevel : server.m_129783_(),
                spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
        tag.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128425_("playerGameType", 99)) {
            m_143403_(GameType.m_46393_(tag.m_128451_("playerGameType")));
            m_150110_().m_35950_(tag);
        }
        if (tag.m_128425_("SpawnX", 99)) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnDimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("SpawnDimension")));
        }
    }
}
