package com.caltedex.duels.arena;

import com.caltedex.duels.game.DuelManager;
import com.caltedex.duels.model.SpectatorReturnLocation;
import com.caltedex.duels.storage.DuelSavedData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Grants non-staff players temporary entry into a disabled arena. A pending invite lives only in
 * memory, but an active session is marked in the player's persistent data under RETURN_KEY, so it
 * outlives logout and restart.
 */
public final class BuilderAccessManager {
    private record Invite(ArenaId arena, UUID staff, long expiresAt) {}
    private static final String RETURN_KEY = "runeveilduels:builder_return";
    /**
     * Keyed by the builder's UUID, so a second invite to the same builder replaces the first.
     */
    private final ArenaService arenas; private final Map<UUID,Invite> invites=new LinkedHashMap<>();
    private MinecraftServer server;
    public BuilderAccessManager(ArenaService arenas){this.arenas=arenas;}
    public void serverStarted(MinecraftServer server){this.server=server;}
    /**
     * A player who still carries the return tag at login had a session end without a clean leave,
     * so they are sent back to the saved location at once.
     */
    public void playerLoggedIn(ServerPlayer player){ if(player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)){ DuelManager.Result r=leave(player); player.m_213846_(Component.m_237113_((r.success()?"§e":"§c")+r.message()));}}
    /**
     * Expired invites are dropped here, and accept also checks the expiry, so an invite is never
     * usable past its 60 seconds even between ticks.
     */
    public void tick(){invites.values().removeIf(i->System.currentTimeMillis()>=i.expiresAt());}
    /**
     * Only a disabled arena can take builders; the 60_000 ms lifetime matches the 60 seconds named
     * in the reply.
     */
    public DuelManager.Result invite(ServerPlayer staff, ServerPlayer builder, ArenaId id){ if(!DuelSavedData.get(server).arena(id).disabled()) return DuelManager.Result.error("Disable that arena before inviting builders."); invites.put(builder.m_20148_(),new Invite(id,staff.m_20148_(),System.currentTimeMillis()+60_000L)); builder.m_213846_(Component.m_237113_("§6"+staff.m_36316_().getName()+" invited you to build in "+id.commandName()+". ").m_7220_(Component.m_237113_("§a[ENTER "+id.commandName().toUpperCase(Locale.ROOT)+" BUILD]").m_130938_(s->s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/duel arena accept")).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,Component.m_237113_("Temporary non-staff builder access"))))));DuelSavedData.get(server).addAudit(staff.m_20148_(),"builder.invite",builder.m_36316_().getName()+" -> "+id.commandName()); return DuelManager.Result.ok("Builder invitation sent for 60 seconds.");}
    /**
     * The invite is removed before any check, so a failed accept still uses it up. The return tag
     * is written before the teleport, and it records the arena name so returnBuilders can find
     * this session later.
     */
    public DuelManager.Result accept(ServerPlayer player){Invite i=invites.remove(player.m_20148_()); if(i==null||System.currentTimeMillis()>=i.expiresAt()) return DuelManager.Result.error("You have no valid builder invitation."); if(!DuelSavedData.get(server).arena(i.arena()).disabled()) return DuelManager.Result.error("That arena is no longer disabled."); if(player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)) return DuelManager.Result.error("You already have an active builder session."); ServerLevel level=server.m_129880_(i.arena().dimension()); if(level==null) return DuelManager.Result.error("The invited arena dimension is unavailable."); CompoundTag ret=SpectatorReturnLocation.capture(player).save(); ret.m_128359_("Arena",i.arena().commandName()); player.getPersistentData().m_128365_(RETURN_KEY,ret); BlockPos p=arenas.inspectionSpawn(level); player.m_8999_(level,p.m_123341_()+.5,p.m_123342_(),p.m_123343_()+.5,player.m_146908_(),player.m_146909_()); return DuelManager.Result.ok("Entered the disabled arena. Use /duel arena leave when finished.");}
    public DuelManager.Result decline(ServerPlayer player){return invites.remove(player.m_20148_())==null?DuelManager.Result.error("You have no builder invitation."):DuelManager.Result.ok("Builder invitation declined.");}
    /**
     * If the saved dimension no longer loads, the player goes to the level from m_129783_ instead
     * of staying stranded. The tag is cleared before the teleport, so a second leave reports no
     * session.
     */
    public DuelManager.Result leave(ServerPlayer player){if(!player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)) return DuelManager.Result.error("You are not in a builder session."); SpectatorReturnLocation r=SpectatorReturnLocation.load(player.getPersistentData().m_128469_(RETURN_KEY)); ResourceKey<Level> key=ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(r.dimension())); ServerLevel level=server.m_129880_(key); if(level==null) level=server.m_129783_(); player.getPersistentData().m_128473_(RETURN_KEY); player.m_143403_(r.parsedGameMode()); player.m_8999_(level,r.x(),r.y(),r.z(),r.yaw(),r.pitch()); return DuelManager.Result.ok("Returned from arena maintenance.");}
    public void logout(ServerPlayer player){if(player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)) leave(player);}
    /**
     * Iterates over a copy because leave teleports players while the list is walked. Players
     * without the tag read an empty compound, so their "Arena" string cannot match a command name.
     */
    public void returnBuilders(ArenaId id){for(ServerPlayer p:List.copyOf(server.m_6846_().m_11314_())){CompoundTag t=p.getPersistentData().m_128469_(RETURN_KEY);if(t.m_128461_("Arena").equals(id.commandName())) leave(p);} invites.entrySet().removeIf(e->e.getValue().arena()==id);}
    /**
     * Counts only online players; an offline player's session tag is not seen here.
     */
    public String status(){long active=server.m_6846_().m_11314_().stream().filter(p->p.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)).count();return invites.size()+" pending invitation(s), "+active+" active builder(s).";}
}
