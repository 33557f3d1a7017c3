/*
 * Gives non-staff players temporary build access to a disabled arena. Staff send an invitation
 * that is kept in memory for 60 seconds; the player accepts it to be teleported to the arena's
 * inspection spawn and later leaves to be sent back. The return point and arena name are written
 * into the player's persistent data under RETURN_KEY, so a session outlives a disconnect. That
 * session is closed by leave, logout, the next login, or returnBuilders for that arena.
 * serverStarted must run before any method that reads server.
 */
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

public final class BuilderAccessManager {
    /**
     * One pending invitation: expiresAt is wall-clock milliseconds, and staff is the UUID of the
     * inviting player.
     */
    private record Invite(ArenaId arena, UUID staff, long expiresAt) {}
    private static final String RETURN_KEY = "runeveilduels:builder_return";
    /**
     * Keyed by the builder's UUID, so a player holds at most one pending invitation and a newer
     * invite replaces the older one.
     */
    private final ArenaService arenas; private final Map<UUID,Invite> invites=new LinkedHashMap<>();
    private MinecraftServer server;
    public BuilderAccessManager(ArenaService arenas){this.arenas=arenas;}
    public void serverStarted(MinecraftServer server){this.server=server;}
    /**
     * A return tag still present at login means the player disconnected mid-session without it
     * being cleared, so they are sent back immediately and told the outcome.
     */
    public void playerLoggedIn(ServerPlayer player){ if(player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)){ DuelManager.Result result=leave(player); player.m_213846_(Component.m_237113_((result.success()?"§e":"§c")+result.message()));}}
    /**
     * Sweeps expired invitations; accept re-checks expiry itself, so an invitation that lapses
     * between sweeps is still refused.
     */
    public void tick(){invites.values().removeIf(invite->System.currentTimeMillis()>=invite.expiresAt());}
    /**
     * Only arenas already marked disabled may receive builders. The 60_000 ms lifetime matches the
     * 60 seconds in the reply, and each invitation is recorded in the audit log under the inviting
     * staff member.
     */
    public DuelManager.Result invite(ServerPlayer staff, ServerPlayer builder, ArenaId id){ if(!DuelSavedData.get(server).arena(id).disabled()) return DuelManager.Result.error("Disable that arena before inviting builders."); invites.put(builder.m_20148_(),new Invite(id,staff.m_20148_(),System.currentTimeMillis()+60_000L)); builder.m_213846_(Component.m_237113_("§6"+staff.m_36316_().getName()+" invited you to build in "+id.commandName()+". ").m_7220_(Component.m_237113_("§a[ENTER "+id.commandName().toUpperCase(Locale.ROOT)+" BUILD]").m_130938_(s->s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/duel arena accept")).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,Component.m_237113_("Temporary non-staff builder access"))))));DuelSavedData.get(server).addAudit(staff.m_20148_(),"builder.invite",builder.m_36316_().getName()+" -> "+id.commandName()); return DuelManager.Result.ok("Builder invitation sent for 60 seconds.");}
    /**
     * The invitation is removed first, so any failed check below still consumes it. The return
     * location plus the arena's command name is saved before the teleport, so leave can restore
     * the player and returnBuilders can find them by arena.
     */
    public DuelManager.Result accept(ServerPlayer player){Invite invite=invites.remove(player.m_20148_()); if(invite==null||System.currentTimeMillis()>=invite.expiresAt()) return DuelManager.Result.error("You have no valid builder invitation."); if(!DuelSavedData.get(server).arena(invite.arena()).disabled()) return DuelManager.Result.error("That arena is no longer disabled."); if(player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)) return DuelManager.Result.error("You already have an active builder session."); ServerLevel level=server.m_129880_(invite.arena().dimension()); if(level==null) return DuelManager.Result.error("The invited arena dimension is unavailable."); CompoundTag returnTag=SpectatorReturnLocation.capture(player).save(); returnTag.m_128359_("Arena",invite.arena().commandName()); player.getPersistentData().m_128365_(RETURN_KEY,returnTag); BlockPos spawn=arenas.inspectionSpawn(level); player.m_8999_(level,spawn.m_123341_()+.5,spawn.m_123342_(),spawn.m_123343_()+.5,player.m_146908_(),player.m_146909_()); return DuelManager.Result.ok("Entered the disabled arena. Use /duel arena leave when finished.");}
    public DuelManager.Result decline(ServerPlayer player){return invites.remove(player.m_20148_())==null?DuelManager.Result.error("You have no builder invitation."):DuelManager.Result.ok("Builder invitation declined.");}
    /**
     * If the saved dimension cannot be resolved, the player is sent to the level the server
     * returns as a fallback instead. The tag is removed before teleporting, so a repeated call
     * reports that no session exists.
     */
    public DuelManager.Result leave(ServerPlayer player){if(!player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)) return DuelManager.Result.error("You are not in a builder session."); SpectatorReturnLocation location=SpectatorReturnLocation.load(player.getPersistentData().m_128469_(RETURN_KEY)); ResourceKey<Level> key=ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(location.dimension())); ServerLevel level=server.m_129880_(key); if(level==null) level=server.m_129783_(); player.getPersistentData().m_128473_(RETURN_KEY); player.m_143403_(location.parsedGameMode()); player.m_8999_(level,location.x(),location.y(),location.z(),location.yaw(),location.pitch()); return DuelManager.Result.ok("Returned from arena maintenance.");}
    public void logout(ServerPlayer player){if(player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)) leave(player);}
    /**
     * Iterates over a copy of the online list because leave teleports players while the loop runs.
     * A player is returned only when their stored Arena name equals this arena's command name;
     * pending invitations for the arena are then dropped.
     */
    public void returnBuilders(ArenaId id){for(ServerPlayer player:List.copyOf(server.m_6846_().m_11314_())){CompoundTag returnTag=player.getPersistentData().m_128469_(RETURN_KEY);if(returnTag.m_128461_("Arena").equals(id.commandName())) leave(player);} invites.entrySet().removeIf(e->e.getValue().arena()==id);}
    /**
     * Active builders are counted among online players only; offline players with a stored session
     * are not included.
     */
    public String status(){long active=server.m_6846_().m_11314_().stream().filter(player->player.getPersistentData().m_128425_(RETURN_KEY,Tag.TAG_COMPOUND)).count();return invites.size()+" pending invitation(s), "+active+" active builder(s).";}
}
