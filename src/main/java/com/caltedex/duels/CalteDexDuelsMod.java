/*
 * Wires the arena, arena-copy, builder-access, duel, team and mob-arena services into one set of
 * server event handlers. The constructor builds the services, links their busy checks, merges
 * spectator targets from the three match modes, registers four server config files and puts this
 * instance on the Forge event bus. Server start and every end-of-tick fan out to the services in
 * the same fixed order. The other handlers cancel deaths, damage, commands, block changes,
 * container opens, item drops and mob spawns for players in matches or arena levels, and hand
 * changed block positions to ArenaService.remember.
 */
package com.caltedex.duels;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import com.caltedex.duels.arena.ArenaCopyService;
import com.caltedex.duels.arena.ArenaDataPackProfile;
import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.arena.ArenaService;
import com.caltedex.duels.arena.BuilderAccessManager;
import com.caltedex.duels.command.DuelCommands;
import com.caltedex.duels.config.DuelConfig;
import com.caltedex.duels.game.DuelManager;
import com.caltedex.duels.game.KitEditor;
import com.caltedex.duels.game.MobArenaManager;
import com.caltedex.duels.game.RewardEditor;
import com.caltedex.duels.game.TeamDuelManager;
import com.caltedex.duels.integration.ArenaSurvivalProtection;
import com.caltedex.duels.storage.DuelSavedData;
import com.caltedex.duels.util.ArenaCommandPolicy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.resource.PathPackResources;

import org.slf4j.Logger;

@Mod(CalteDexDuelsMod.MOD_ID)
public final class CalteDexDuelsMod {
    public static final String MOD_ID = "runeveilduels";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static copy of this instance's ArenaService, set in the constructor, so the static
     * beforeBlockMutation hook can reach it; while it is still null the hook does nothing.
     */
    private static ArenaService activeArena;

    private final ArenaService arena = new ArenaService();
    private final ArenaCopyService arenaCopy = new ArenaCopyService();
    private final BuilderAccessManager builders = new BuilderAccessManager(arena);
    private final DuelManager duels = new DuelManager(arena);
    private final TeamDuelManager teams = new TeamDuelManager(arena, duels);
    private final MobArenaManager mobs = new MobArenaManager(arena, duels);
    private final ArenaSurvivalProtection survivalProtection = new ArenaSurvivalProtection();
    /**
     * Per player, the System.currentTimeMillis() time of the last blocked command written to the
     * audit log; cancelCommand uses it to write at most one audit entry per player every 5,000 ms,
     * while it still cancels every blocked command.
     */
    private static final Map<UUID, Long> LAST_BLOCKED_COMMAND_AUDIT = new HashMap<>();

    public CalteDexDuelsMod() {
        activeArena = arena;
        // The busy links differ per mode: the duel check covers team, mob and copy activity; the
        // team check covers mob and copy activity only; the mob check covers team activity, any
        // duel activity and copying.
        duels.setExternalArenaBusy(() ->
                teams.hasActivity() || mobs.hasActivity() || arenaCopy.busy());
        teams.setExternalBusy(() -> mobs.hasActivity() || arenaCopy.busy());
        mobs.setExternalBusy(() -> teams.hasActivity() || duels.hasAnyDuelActivity() || arenaCopy.busy());
        // The list is rebuilt on every call, with duel targets first, then team, then mob; a
        // player returned by more than one manager appears more than once.
        duels.setSpectatorTargets(() -> {
            List<ServerPlayer> targets = new ArrayList<>();
            targets.addAll(duels.spectatorTargets());
            targets.addAll(teams.spectatorTargets());
            targets.addAll(mobs.spectatorTargets());
            return targets;
        });
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                DuelConfig.GENERAL_SPEC,
                DuelConfig.GENERAL_FILE
        );
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                DuelConfig.ONE_V_ONE_SPEC,
                DuelConfig.ONE_V_ONE_FILE
        );
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                DuelConfig.TEAM_SPEC,
                DuelConfig.TEAM_FILE
        );
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                DuelConfig.MOB_SPEC,
                DuelConfig.MOB_FILE
        );
        // AddPackFindersEvent is fired on the mod bus, so addArenaDataPack is added there, while
        // register(this) puts every @SubscribeEvent method below on the game bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::addArenaDataPack);
        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * Only server-data pack discovery is handled, and other pack types return at once. The profile
     * is chosen by whether one other mod is loaded, and its folder is offered as a single pack
     * with a fixed id at Pack.Position.TOP. If Pack.m_245429_ returns null, the error is logged
     * and no pack is added.
     */
    private void addArenaDataPack(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) {
            return;
        }
        ArenaDataPackProfile profile =
                ArenaDataPackProfile.select(ModList.get().isLoaded("lostcities"));
        // findResource resolves the profile's directory under packs inside this mod's own file, so
        // each profile keeps its data in a separate folder there.
        Path packRoot = ModList.get().getModFileById(MOD_ID).getFile()
                .findResource("packs", profile.directory());
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_(
                    "runeveilduels_arena_profile",
                    Component.m_237113_("CalteDex Duels arena profile (" + profile.displayName() + ")"),
                    true,
                    id -> new PathPackResources(id, true, packRoot),
                    PackType.SERVER_DATA,
                    Pack.Position.TOP,
                    PackSource.f_10528_);
            if (pack != null) {
                consumer.accept(pack);
            } else {
                LOGGER.error("Could not load the bundled {} arena data pack", profile.displayName());
            }
        });
    }

    /**
     * Static hook for code outside these handlers: it passes pos to the active ArenaService's
     * remember before the block there is changed.
     */
    public static void beforeBlockMutation(ServerLevel level, BlockPos pos) {
        ArenaService current = activeArena;
        if (current != null) {
            current.remember(level, pos);
        }
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        DuelCommands.register(event.getDispatcher(), duels, teams, mobs, arenaCopy, builders);
    }

    @SubscribeEvent
    public void serverStarted(ServerStartedEvent event) {
        // Start-up runs arena copying, then builder access, then duels, teams and mobs, the same
        // order the tick handler uses.
        arenaCopy.serverStarted(event.getServer());
        builders.serverStarted(event.getServer());
        duels.serverStarted(event.getServer());
        teams.serverStarted(event.getServer());
        mobs.serverStarted(event.getServer());
    }

    @SubscribeEvent
    public void serverStopping(ServerStoppingEvent event) {
        duels.shutdown();
    }

    @SubscribeEvent
    public void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so each service ticks once per server tick.
        if (event.phase == TickEvent.Phase.END) {
            arenaCopy.tick(event.getServer());
            builders.tick();
            duels.tick(event.getServer());
            teams.tick(event.getServer());
            mobs.tick();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // HIGHEST priority lets the managers see the login before lower-priority listeners. Each
        // manager is told of the login first, and then the border and survival protection are
        // brought in line with the player's current level.
        if (event.getEntity() instanceof ServerPlayer player) {
            duels.playerLoggedIn(player);
            teams.playerLoggedIn(player);
            mobs.playerLoggedIn(player);
            builders.playerLoggedIn(player);
            arena.syncBorder(player);
            survivalProtection.tick(player, arena.isArenaLevel(player.m_9236_()));
            // Login claims are delivered only to players outside any match, outside arena
            // dimensions and not being restored: a restore loads the saved inventory over what
            // was delivered, and delivers the claims itself once it completes.
            if (!activeMatchParticipant(player) && !arena.isArenaLevel(player.m_9236_())
                    && !recovering(player)) {
                duels.deliverLoginClaims(player);
            }
        }
    }

    @SubscribeEvent
    public void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            teams.playerLoggedOut(player);
            mobs.playerLoggedOut(player);
            builders.logout(player);
            duels.playerLoggedOut(player);
        }
    }

    /**
     * The branches are tried in order and only the first match acts. Mob deaths go to
     * mobs.mobDied. A player that any manager protects during recovery has the death cancelled and
     * gets m_21153_ with m_21233_(). Otherwise a mob, team or duel participant, checked in that
     * order, has the death cancelled, gets m_21153_ with 1.0F, and is passed to that manager's
     * defeat handler. Anyone else dies normally.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void playerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Mob mob) {
            mobs.mobDied(mob);
        } else if (event.getEntity() instanceof ServerPlayer player
                && (duels.protectRecovery(player) || teams.protectRecovery(player) || mobs.protectRecovery(player))) {
            event.setCanceled(true);
            player.m_21153_(player.m_21233_());
        } else if (event.getEntity() instanceof ServerPlayer player && mobs.participant(player.m_20148_())) {
            event.setCanceled(true);
            player.m_21153_(1.0F);
            mobs.playerDefeated(player);
        } else if (event.getEntity() instanceof ServerPlayer player && teams.participant(player.m_20148_())) {
            event.setCanceled(true);
            player.m_21153_(1.0F);
            teams.playerDefeated(player);
        } else if (event.getEntity() instanceof ServerPlayer player
                && duels.isParticipant(player.m_20148_())) {
            event.setCanceled(true);
            player.m_21153_(1.0F);
            duels.playerDied(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void friendlyFire(LivingHurtEvent event) {
        // The hit is cancelled only when the source's m_7639_() is a ServerPlayer and either both
        // players are on the same team or both are mob-arena participants. && binds tighter than
        // ||, so the mob test needs both players in the mob arena.
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().m_7639_() instanceof ServerPlayer attacker
                && (teams.sameTeam(victim.m_20148_(), attacker.m_20148_())
                || mobs.participant(victim.m_20148_())
                && mobs.participant(attacker.m_20148_()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectArenaPlayers(LivingAttackEvent event) {
        // Only players in an arena level are considered. A team participant is shielded from every
        // attack until teams.combatActive() is true, and no further check runs for them then.
        if (!(event.getEntity() instanceof ServerPlayer player) || !arena.isArenaLevel(player.m_9236_())) {
            return;
        }
        if (teams.participant(player.m_20148_()) && !teams.combatActive()) {
            event.setCanceled(true);
            return;
        }
        // The survival-protection decision gets three inputs: whether the player is in any mode,
        // the namespace of the damage source's key, and whether the source has an m_7639_()
        // entity.
        boolean participant = duels.isParticipant(player.m_20148_())
                || teams.participant(player.m_20148_())
                || mobs.participant(player.m_20148_());
        // When m_203543_ yields no key, the empty-string fallback is what shouldCancelDamage
        // receives as the namespace.
        String namespace = event.getSource().m_269150_().m_203543_()
                .map(key -> key.m_135782_().m_135827_())
                .orElse("");
        if (ArenaSurvivalProtection.shouldCancelDamage(
                participant, namespace, event.getSource().m_7639_() != null)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            arena.syncBorder(player);
            // The three checks are independent. A duel participant who arrives anywhere other than
            // ArenaService.DIMENSION forfeits. Team and mob participants who arrive outside their
            // ArenaId dimension are reported as having left. Spectator handling and survival
            // protection then run for every player.
            if (duels.isParticipant(player.m_20148_())
                    && !event.getTo().equals(ArenaService.DIMENSION)) {
                duels.forfeit(player);
            }
            if (teams.participant(player.m_20148_())
                    && !event.getTo().equals(ArenaId.TEAM.dimension())) {
                teams.playerLeftArena(player);
            }
            if (mobs.participant(player.m_20148_())
                    && !event.getTo().equals(ArenaId.MOB.dimension())) {
                mobs.playerLeftArena(player);
            }
            duels.spectatorChangedDimension(player);
            survivalProtection.tick(player, arena.isArenaLevel(player.m_9236_()));
        }
    }

    @SubscribeEvent
    public void playerTick(TickEvent.PlayerTickEvent event) {
        // Border and survival protection run each END phase for every server player. For match
        // participants, m_6915_ is called whenever f_36096_ is not f_36095_, and abilities are
        // reset every tick.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player) {
            arena.enforceBorder(player);
            survivalProtection.tick(player, arena.isArenaLevel(player.m_9236_()));
            if (activeMatchParticipant(player)) {
                if (player.f_36096_ != player.f_36095_) {
                    player.m_6915_();
                }
                enforceFairMatchAbilities(player);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void restrictCommands(CommandEvent event) {
        // One policy applies per player, chosen by the first state that matches: restoring,
        // spectating, duel, team, mob, then presence in an arena level. Players in none of these
        // are checked only for commands that target arena players. Each state returns after its
        // own check, so later policies never apply to it. HIGHEST priority cancels the command
        // before other listeners act on it.
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer player)) {
            // Commands from non-player sources such as the console are never restricted.
            return;
        }
        // The parsed text comes without the slash the player typed first; it is put back so the
        // policy sees the command as typed (a double-slash builder command keeps its second slash).
        String command = "/" + event.getParseResults().getReader().getString();
        // The restore check comes first and uses the duelist allow-list, so a player being
        // restored is limited the same way whichever mode they were in.
        if (recovering(player)) {
            if (!ArenaCommandPolicy.allowedForDuelist(command)) {
                cancelCommand(event, player, "Commands are restricted while your pre-arena state is being restored safely.");
            }
            return;
        }
        if (duels.isSpectator(player)) {
            if (!ArenaCommandPolicy.allowedForSpectator(command)) {
                cancelCommand(event, player, "Only /duel leave, /duel status, and /duel bet are available while spectating.");
            }
            return;
        }
        if (duels.isParticipant(player.m_20148_())) {
            if (!ArenaCommandPolicy.allowedForDuelist(command)) {
                cancelCommand(event, player, "Only /duel forfeit and /duel status are available during a duel.");
            }
            return;
        }
        if (teams.participant(player.m_20148_())) {
            // Both the allow-list and the message change with teams.combatActive(): false selects
            // the kit-selection rules, true selects the match rules.
            if (!ArenaCommandPolicy.allowedForTeamParticipant(command, teams.combatActive())) {
                cancelCommand(event, player, teams.combatActive()
                        ? "Only team status and spectator camera controls are available during a team match."
                        : "Only team kit/status, kit preview, and spectator camera controls are available during kit selection.");
            }
            return;
        }
        if (mobs.participant(player.m_20148_())) {
            if (!ArenaCommandPolicy.allowedForMobParticipant(command)) {
                cancelCommand(event, player, "Only mob-arena status/cancel and spectator camera controls are available during a mob arena run.");
            }
            return;
        }
        // This applies to players standing in an arena level who are in no match and not
        // spectating.
        if (arena.isArenaLevel(player.m_9236_()) && !ArenaCommandPolicy.allowedFromArena(command)) {
            cancelCommand(event, player, "Gameplay-affecting commands are disabled in arena dimensions.");
            return;
        }
        // The online player list from m_20194_().m_6846_().m_11314_() is filtered to players in
        // arena levels. The policy receives a case-insensitive matcher against those players'
        // profile names, plus whether any exist. With nobody in an arena, the flag is false and
        // the matcher never matches.
        List<ServerPlayer> arenaPlayers = player.m_20194_().m_6846_()
                .m_11314_().stream()
                .filter(target -> arena.isArenaLevel(target.m_9236_()))
                .toList();
        if (ArenaCommandPolicy.gameplayCommandTargetsArenaPlayer(command, name ->
                arenaPlayers.stream().anyMatch(target ->
                        target.m_36316_().getName().equalsIgnoreCase(name)),
                !arenaPlayers.isEmpty())) {
            cancelCommand(event, player, "Gameplay-affecting commands cannot target players inside arena dimensions.");
        }
    }

    /**
     * Every blocked command gets the message, is cancelled, and gets the dispatcher's
     * unknown-command exception built at the reader; only the audit write is rate-limited. Blocks
     * at 0, 3,000 and 6,000 ms write audits at 0 and 6,000, since 3,000 − 0 < 5,000 and 6,000 − 0
     * ≥ 5,000. A player's first block always writes, because the default previous time is 0.
     */
    private static void cancelCommand(CommandEvent event, ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_("§c" + message));
        long now = System.currentTimeMillis();
        long previous = LAST_BLOCKED_COMMAND_AUDIT.getOrDefault(player.m_20148_(), 0L);
        if (now - previous >= 5_000L) {
            LAST_BLOCKED_COMMAND_AUDIT.put(player.m_20148_(), now);
            // commandRoot is given the reader text without a slash added, unlike the policy
            // checks. An empty root is audited as unknown.
            String commandRoot = ArenaCommandPolicy.commandRoot(event.getParseResults().getReader().getString());
            DuelSavedData.get(player.m_20194_()).addAudit(player.m_20148_(),
                    "command.blocked", commandRoot.isEmpty() ? "unknown" : commandRoot);
        }
        event.setCanceled(true);
        event.setException(CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                .createWithContext(event.getParseResults().getReader()));
    }

    @SubscribeEvent
    public void breakBlock(BlockEvent.BreakEvent event) {
        // Mob-arena participants cannot break blocks. Every other break in a ServerLevel is passed
        // to remember; this handler itself does not check for arena levels.
        if (event.getPlayer() instanceof ServerPlayer player && mobs.participant(player.m_20148_())) {
            event.setCanceled(true);
        } else if (event.getLevel() instanceof ServerLevel level) {
            arena.remember(level, event.getPos());
        }
    }

    @SubscribeEvent
    public void placeBlock(BlockEvent.EntityPlaceEvent event) {
        // Three cases, in order. Mob participants cannot place at all. Other match participants
        // cannot place a block whose m_155947_() is true. Any other placement in a ServerLevel
        // passes the replaced block and the snapshot tag to remember.
        if (event.getEntity() instanceof ServerPlayer player && mobs.participant(player.m_20148_())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player
                && activeMatchParticipant(player)
                && event.getPlacedBlock().m_155947_()) {
            event.setCanceled(true);
            player.m_213846_(Component.m_237113_("§cContainer and block-entity placement is disabled during arena matches."));
        } else if (event.getLevel() instanceof ServerLevel level) {
            arena.remember(level, event.getPos(),
                    event.getBlockSnapshot().getReplacedBlock(),
                    event.getBlockSnapshot().getTag());
        }
    }

    @SubscribeEvent
    public void fluidBlock(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Fluid-made blocks pass the state before the change and a null tag, since no block
            // tag is taken from this event.
            arena.remember(level, event.getPos(), event.getOriginalState(), null);
        }
    }

    @SubscribeEvent
    public void explosion(ExplosionEvent.Detonate event) {
        // Only while ArenaService is recording and only in arena levels, each position in the
        // explosion's affected list is remembered. Detonate fires before those blocks are removed.
        if (event.getLevel() instanceof ServerLevel level
                && arena.isRecording() && arena.isArenaLevel(level)) {
            for (BlockPos pos : event.getAffectedBlocks()) {
                arena.remember(level, pos);
            }
        }
    }

    @SubscribeEvent
    public void piston(PistonEvent.Pre event) {
        // While recording, every piston action in an arena level is cancelled, so pistons move no
        // blocks there during that time.
        if (event.getLevel() instanceof Level level
                && arena.isRecording() && arena.isArenaLevel(level)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void suppressArenaMobs(EntityJoinLevelEvent event) {
        // Every mob joining an arena level is cancelled, with two exceptions: while the baseline
        // is being restored, and in the mob-arena dimension when mobs.isArenaMob accepts the mob.
        // Non-mob entities and other levels pass through.
        if (!(event.getEntity() instanceof Mob mob)
                || !arena.isArenaLevel(event.getLevel())) {
            return;
        }
        if (arena.isRestoringBaseline()) {
            return;
        }
        if (event.getLevel().m_46472_().equals(ArenaId.MOB.dimension())
                && mobs.isArenaMob(mob)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void blockMatchContainers(PlayerContainerEvent.Open event) {
        // The event is not cancelled; instead m_6915_ is called on the player right away and a
        // message is sent.
        if (event.getEntity() instanceof ServerPlayer player && activeMatchParticipant(player)) {
            player.m_6915_();
            player.m_213846_(Component.m_237113_("§cContainers and portable storage are disabled during arena matches."));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void blockUnsafeToss(ItemTossEvent event) {
        // Editors of rewards or kits cannot drop items whether or not they are in a match. Outside
        // editing, only match participants are restricted.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (RewardEditor.isEditing(player) || KitEditor.isEditing(player)) {
            event.setCanceled(true);
            player.m_213846_(Component.m_237113_("§cDropping items is disabled while editing duel rewards."));
            return;
        }
        if (!activeMatchParticipant(player)) {
            return;
        }
        // The tossed entity's stack is taken through m_32055_().m_41777_() before cancelling, then
        // passed to the inventory's m_36054_. m_6596_ and f_36095_.m_38946_ follow so the
        // inventory and the player's f_36095_ menu are updated.
        ItemStack returned = event.getEntity().m_32055_().m_41777_();
        event.setCanceled(true);
        player.m_150109_().m_36054_(returned);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.m_213846_(Component.m_237113_("§cDropping items is disabled during arena matches."));
    }

    /**
     * True when any of the three managers lists the player as a participant. The login, tick,
     * placement, container and toss handlers all use it.
     */
    private boolean activeMatchParticipant(ServerPlayer player) {
        UUID id = player.m_20148_();
        return duels.isParticipant(id) || teams.participant(id) || mobs.participant(id);
    }

    /**
     * True when any manager is restoring the player's pre-arena state. Login claim delivery and
     * the command policy both check it before anything else.
     */
    private boolean recovering(ServerPlayer player) {
        UUID id = player.m_20148_();
        return duels.isRecovering(id) || teams.isRecovering(id) || mobs.isRecovering(id);
    }

    private static void enforceFairMatchAbilities(ServerPlayer player) {
        // Players for which m_5833_() is true are skipped. For everyone else, the three flags and
        // the two float values are compared against false, 0.1F and 0.05F with exact
        // Float.compare. Only when something differs are they all reset and m_6885_ called, so a
        // player already in that state costs just the comparison each tick.
        if (player.m_5833_()) {
            return;
        }
        Abilities abilities = player.m_150110_();
        boolean changed = abilities.f_35934_
                || abilities.f_35936_
                || abilities.f_35935_
                || Float.compare(abilities.m_35947_(), 0.1F) != 0
                || Float.compare(abilities.m_35942_(), 0.05F) != 0;
        if (!changed) {
            return;
        }
        abilities.f_35934_ = false;
        abilities.f_35936_ = false;
        abilities.f_35935_ = false;
        abilities.m_35948_(0.1F);
        abilities.m_35943_(0.05F);
        player.m_6885_();
    }

}
