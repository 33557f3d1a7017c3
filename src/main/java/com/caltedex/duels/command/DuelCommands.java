/*
 * Registers three Brigadier command trees, /duel, /mobarena and /dueladmin, and turns each command
 * into a call on DuelManager, TeamDuelManager, MobArenaManager, ArenaCopyService or
 * BuilderAccessManager. Most handlers pass the manager's Result to respond, which colours the text
 * and returns 1 or 0 as the command result. The arena maintenance handlers check their own
 * preconditions before they change settings or start copy work: no recording or reset running, the
 * target disabled, and no player in its dimension. Several of them write an audit entry through
 * DuelSavedData once the change is made. The history, audit, queue and transaction views read
 * stored data and print one line per entry.
 */
package com.caltedex.duels.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.caltedex.duels.arena.ArenaCopyService;
import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.arena.ArenaSettings;
import com.caltedex.duels.arena.BuilderAccessManager;
import com.caltedex.duels.game.DuelManager;
import com.caltedex.duels.game.MobArenaManager;
import com.caltedex.duels.game.TeamDuelManager;
import com.caltedex.duels.permission.PermissionChecker;
import com.caltedex.duels.storage.DuelSavedData;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Holds only static members and keeps no state between commands. Each handler reads what it needs
 * from the command source, from the managers captured in the register lambdas, or from
 * DuelSavedData.
 */
public final class DuelCommands {
    /**
     * Thrown by arenaName when ArenaId.parse rejects the typed word. The raw word is put into the
     * message, so the sender sees exactly which text failed to match.
     */
    private static final DynamicCommandExceptionType INVALID_ARENA = new DynamicCommandExceptionType(value ->
            Component.m_237113_("Unknown arena '" + value + "'. Use team, 1v1, or mob."));

    /**
     * The private constructor stops anyone creating an instance; the class is used only through
     * its static methods.
     */
    private DuelCommands() {
    }

    /**
     * The lambdas built here capture these manager references, so the same instances serve every
     * later run of a command. Each manager call routed through respond, including those on
     * TeamDuelManager, MobArenaManager and BuilderAccessManager, yields a DuelManager.Result.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            DuelManager manager,
            TeamDuelManager teams,
            MobArenaManager mobs,
            ArenaCopyService arenaCopy,
            BuilderAccessManager builders
    ) {
        // /duel with no arguments shows help page 1 and has no requirement, while each subcommand
        // is gated by PermissionChecker.isPlayer. The bare item forms of challenge and accept pass
        // a count of 0, a value the count argument (minimum 1) can never produce. Bare full calls
        // warnChallengeFull or warnAcceptFull, and only full confirm calls challengeFull or
        // acceptFull. The own form passes a null kit, while kit <name> passes the typed word with
        // suggestions from safeKitNames. Spectate next and previous pass +1 and -1 to
        // cycleSpectator. The history form without a player uses the sender's own UUID.
        dispatcher.register(Commands.m_82127_("duel")
                .executes(context -> playerHelp(context.getSource(), 1))
                .then(Commands.m_82127_("help")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> playerHelp(context.getSource(), 1))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1, 4))
                                .executes(context -> playerHelp(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.m_82127_("team")
                        .requires(PermissionChecker::isPlayer)
                        .then(Commands.m_82127_("challenge")
                                .then(Commands.m_82129_("captain", EntityArgument.m_91466_())
                                        .executes(context -> respond(context.getSource(), teams.challenge(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "captain"))))))
                        .then(Commands.m_82127_("accept")
                                .then(Commands.m_82129_("captain", EntityArgument.m_91466_())
                                        .executes(context -> respond(context.getSource(), teams.accept(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "captain"))))))
                        .then(Commands.m_82127_("join")
                                .then(Commands.m_82129_("captain", EntityArgument.m_91466_())
                                        .executes(context -> respond(context.getSource(), teams.join(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "captain"))))))
                        .then(Commands.m_82127_("event")
                                .then(Commands.m_82127_("join")
                                        .executes(context -> respond(context.getSource(), teams.joinStaffEvent(context.getSource().m_81375_())))))
                        .then(Commands.m_82127_("leave")
                                .executes(context -> respond(context.getSource(), teams.leave(context.getSource().m_81375_()))))
                        .then(Commands.m_82127_("start")
                                .executes(context -> respond(context.getSource(), teams.start(context.getSource().m_81375_()))))
                        .then(Commands.m_82127_("kit")
                                .then(Commands.m_82129_("kit", StringArgumentType.word())
                                        .executes(context -> respond(context.getSource(), teams.selectKit(context.getSource().m_81375_(), StringArgumentType.getString(context, "kit"))))))
                        .then(Commands.m_82127_("cancel")
                                .executes(context -> respond(context.getSource(), teams.cancel(context.getSource().m_81375_()))))
                        .then(Commands.m_82127_("status")
                                .executes(context -> message(context.getSource(), teams.status(), true))))
                .then(Commands.m_82127_("arena")
                        .requires(PermissionChecker::isPlayer)
                        .then(Commands.m_82127_("accept")
                                .executes(context -> respond(context.getSource(), builders.accept(context.getSource().m_81375_()))))
                        .then(Commands.m_82127_("decline")
                                .executes(context -> respond(context.getSource(), builders.decline(context.getSource().m_81375_()))))
                        .then(Commands.m_82127_("leave")
                                .executes(context -> respond(context.getSource(), builders.leave(context.getSource().m_81375_())))))
                .then(Commands.m_82127_("challenge")
                        .requires(PermissionChecker::isPlayer)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("item")
                                        .requires(PermissionChecker::isPlayer)
                                        .executes(context -> challengeItem(context.getSource(), EntityArgument.m_91474_(context, "player"), 0, manager))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                .executes(context -> challengeItem(context.getSource(), EntityArgument.m_91474_(context, "player"), IntegerArgumentType.getInteger(context, "count"), manager))))
                                .then(Commands.m_82127_("balance")
                                        .requires(PermissionChecker::isPlayer)
                                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                                .executes(context -> challengeBalance(context.getSource(), EntityArgument.m_91474_(context, "player"), LongArgumentType.getLong(context, "amount"), manager))))
                                .then(Commands.m_82127_("full")
                                        .requires(PermissionChecker::isPlayer)
                                        .executes(context -> respond(context.getSource(), manager.warnChallengeFull(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"))))
                                        .then(Commands.m_82127_("confirm")
                                                .executes(context -> respond(context.getSource(), manager.challengeFull(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"))))))
                                .then(Commands.m_82127_("own")
                                        .executes(context -> respond(context.getSource(), manager.challengeLoadout(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"), null))))
                                .then(Commands.m_82127_("kit")
                                        .then(Commands.m_82129_("kit", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(manager.safeKitNames(), builder))
                                                .executes(context -> respond(context.getSource(), manager.challengeLoadout(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"), StringArgumentType.getString(context, "kit"))))))))
                .then(Commands.m_82127_("accept")
                        .requires(PermissionChecker::isPlayer)
                        .then(Commands.m_82129_("challenger", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("item")
                                        .requires(PermissionChecker::isPlayer)
                                        .executes(context -> acceptItem(context.getSource(), EntityArgument.m_91474_(context, "challenger"), 0, manager))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                .executes(context -> acceptItem(context.getSource(), EntityArgument.m_91474_(context, "challenger"), IntegerArgumentType.getInteger(context, "count"), manager))))
                                .then(Commands.m_82127_("balance")
                                        .requires(PermissionChecker::isPlayer)
                                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                                .executes(context -> acceptBalance(context.getSource(), EntityArgument.m_91474_(context, "challenger"), LongArgumentType.getLong(context, "amount"), manager))))
                                .then(Commands.m_82127_("full")
                                        .requires(PermissionChecker::isPlayer)
                                        .executes(context -> respond(context.getSource(), manager.warnAcceptFull(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "challenger"))))
                                        .then(Commands.m_82127_("confirm")
                                                .executes(context -> respond(context.getSource(), manager.acceptFull(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "challenger"))))))
                                .then(Commands.m_82127_("own")
                                        .executes(context -> respond(context.getSource(), manager.acceptLoadout(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "challenger"), null))))
                                .then(Commands.m_82127_("kit")
                                        .then(Commands.m_82129_("kit", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(manager.safeKitNames(), builder))
                                                .executes(context -> respond(context.getSource(), manager.acceptLoadout(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "challenger"), StringArgumentType.getString(context, "kit"))))))))
                .then(Commands.m_82127_("confirm")
                        .requires(PermissionChecker::isPlayer)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> respond(context.getSource(), manager.confirm(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"))))))
                .then(Commands.m_82127_("cancel")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> respond(context.getSource(), manager.declineOrCancel(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("forfeit")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> respond(context.getSource(), manager.forfeit(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("status")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> message(context.getSource(), manager.status(), true)))
                .then(Commands.m_82127_("history")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> matchHistory(context.getSource(), context.getSource().m_81375_().m_20148_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> matchHistory(context.getSource(), EntityArgument.m_91474_(context, "player").m_20148_()))))
                .then(Commands.m_82127_("kit")
                        .requires(PermissionChecker::isPlayer)
                        .then(Commands.m_82127_("preview")
                                .then(Commands.m_82129_("kit", StringArgumentType.word())
                                        .executes(context -> respond(context.getSource(), manager.previewKit(context.getSource().m_81375_(), StringArgumentType.getString(context, "kit"))))))
                )
                .then(Commands.m_82127_("toggle")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> respond(context.getSource(), manager.toggleChallenges(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("bet")
                        .requires(PermissionChecker::isPlayer)
                        .then(Commands.m_82129_("duelist", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                        .executes(context -> respond(context.getSource(), manager.bet(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "duelist"), LongArgumentType.getLong(context, "amount"))))))
                )
                .then(Commands.m_82127_("spectate")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> respond(context.getSource(), manager.spectate(context.getSource().m_81375_())))
                        .then(Commands.m_82127_("next")
                                .executes(context -> respond(context.getSource(), manager.cycleSpectator(context.getSource().m_81375_(), 1))))
                        .then(Commands.m_82127_("previous")
                                .executes(context -> respond(context.getSource(), manager.cycleSpectator(context.getSource().m_81375_(), -1))))
                        .then(Commands.m_82127_("player")
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                        .executes(context -> respond(context.getSource(), manager.focusSpectator(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "target"))))))
                )
                .then(Commands.m_82127_("leave")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> respond(context.getSource(), manager.leaveSpectating(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("queue")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> queueList(context.getSource(), manager))
                        .then(Commands.m_82127_("leave")
                                .requires(PermissionChecker::isPlayer)
                                .executes(context -> respond(context.getSource(), manager.leaveQueue(context.getSource().m_81375_()))))
                )
                .then(Commands.m_82127_("claim")
                        .requires(PermissionChecker::isPlayer)
                        .executes(context -> claim(context.getSource(), manager))
                        .then(Commands.m_82127_("status")
                                .executes(context -> claimStatus(context.getSource(), manager)))
                )
        );

        // /mobarena is gated once at the root by PermissionChecker.isPlayer, so each child
        // inherits that requirement. Every child except status passes the sender's player to
        // MobArenaManager. Status prints mobs.status() as a success line.
        dispatcher.register(Commands.m_82127_("mobarena")
                .requires(PermissionChecker::isPlayer)
                .then(Commands.m_82127_("create").executes(context -> respond(context.getSource(), mobs.create(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("join").then(Commands.m_82129_("captain", EntityArgument.m_91466_()).executes(context -> respond(context.getSource(), mobs.join(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "captain"))))))
                .then(Commands.m_82127_("event").then(Commands.m_82127_("join").executes(context -> respond(context.getSource(), mobs.joinStaffEvent(context.getSource().m_81375_())))))
                .then(Commands.m_82127_("leave").executes(context -> respond(context.getSource(), mobs.leave(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("start").executes(context -> respond(context.getSource(), mobs.start(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("cancel").executes(context -> respond(context.getSource(), mobs.cancel(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("status").executes(context -> message(context.getSource(), mobs.status(), true))));

        // /dueladmin gates each node rather than the root. The bare root prints staff help page 1
        // with no requirement, help needs isAnyStaff, most maintenance nodes need isAdmin, reward
        // and event nodes need isEventAdmin, and the kit branch needs isKitAdmin. Grouping nodes
        // such as arena, team and mobarena have no requirement of their own; their children do.
        // Typed arena names go through arenaName, so an unknown name fails with INVALID_ARENA
        // before the handler method is entered. Reward amounts are bounded to 0..1,000,000,000, so
        // a zero reward is accepted.
        dispatcher.register(Commands.m_82127_("dueladmin")
                .executes(context -> staffHelp(context.getSource(), 1))
                .then(Commands.m_82127_("help").requires(PermissionChecker::isAnyStaff)
                        .executes(context -> staffHelp(context.getSource(), 1))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1, 5))
                                .executes(context -> staffHelp(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.m_82127_("leave").requires(PermissionChecker::isAdmin)
                        .executes(context -> respond(context.getSource(), manager.adminLeave(context.getSource().m_81375_()))))
                .then(Commands.m_82127_("cancel").requires(PermissionChecker::isAdmin)
                        .executes(context -> {
                            // adminCancel returns nothing, so the reply below is sent as a success
                            // whether or not a duel was actually active or pending.
                            manager.adminCancel();
                            return message(context.getSource(), "Active or pending duel cancelled.", true);
                        }))
                .then(Commands.m_82127_("status").requires(PermissionChecker::isAdmin)
                        .executes(context -> message(context.getSource(), manager.status(), true)))
                .then(Commands.m_82127_("transactions").requires(PermissionChecker::isAdmin)
                        .executes(context -> transactions(context.getSource()))
                        .then(Commands.m_82127_("clear")
                                .executes(context -> clearTransactions(context.getSource()))))
                .then(Commands.m_82127_("arena")
                        .then(Commands.m_82127_("border").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .then(Commands.m_82129_("diameter", IntegerArgumentType.integer(32, 2048))
                                                .executes(context -> arenaBorder(context.getSource(), manager, arenaName(context, "arena"), IntegerArgumentType.getInteger(context, "diameter"))))))
                        .then(Commands.m_82127_("setspawn").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 2))
                                                .executes(context -> arenaSpawn(context.getSource(), manager, arenaName(context, "arena"), IntegerArgumentType.getInteger(context, "slot"))))))
                        .then(Commands.m_82127_("setspectator").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .executes(context -> arenaSpectator(context.getSource(), manager, arenaName(context, "arena")))))
                        .then(Commands.m_82127_("visit").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .executes(context -> respond(context.getSource(), manager.adminVisit(context.getSource().m_81375_(), arenaName(context, "arena"))))))
                        .then(Commands.m_82127_("disable").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .executes(context -> arenaDisable(context.getSource(), manager, arenaName(context, "arena"), "Maintenance"))
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(context -> arenaDisable(context.getSource(), manager, arenaName(context, "arena"), StringArgumentType.getString(context, "reason"))))))
                        .then(Commands.m_82127_("invite").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(context -> respond(context.getSource(), builders.invite(context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"), arenaName(context, "arena")))))))
                        .then(Commands.m_82127_("invites").requires(PermissionChecker::isAdmin)
                                .executes(context -> message(context.getSource(), builders.status(), true)))
                        .then(Commands.m_82127_("validate").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .executes(context -> arenaValidate(context.getSource(), manager, arenaName(context, "arena")))))
                        .then(Commands.m_82127_("enable").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .executes(context -> arenaPublish(context.getSource(), manager, builders, arenaCopy, arenaName(context, "arena")))))
                        .then(Commands.m_82127_("copy").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82127_("status")
                                        .executes(context -> message(context.getSource(), arenaCopy.status(), true)))
                                .then(Commands.m_82127_("cancel")
                                        .executes(context -> message(context.getSource(),
                                                arenaCopy.cancel(context.getSource().m_81377_(), actor(context.getSource()))
                                                        ? "Arena copy cancelled; the target remains disabled."
                                                        : "No arena copy is running.", true)))
                                .then(Commands.m_82129_("target", StringArgumentType.word())
                                        .then(Commands.m_82129_("source", StringArgumentType.word())
                                                .then(Commands.m_82127_("confirm")
                                                        .executes(context -> arenaCopy(context.getSource(), arenaCopy, manager, builders, arenaName(context, "target"), arenaName(context, "source")))))))
                        .then(Commands.m_82127_("checkpoint").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82127_("create")
                                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                                .executes(context -> arenaCheckpoint(context.getSource(), manager, arenaCopy, arenaName(context, "arena"), false))))
                                .then(Commands.m_82127_("restore")
                                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                                .then(Commands.m_82127_("confirm")
                                                        .executes(context -> arenaCheckpoint(context.getSource(), manager, arenaCopy, arenaName(context, "arena"), true))))))
                        .then(Commands.m_82127_("reset").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("arena", StringArgumentType.word())
                                        .executes(context -> arenaReset(context.getSource(), manager, arenaName(context, "arena"))))))
                .then(Commands.m_82127_("audit").requires(PermissionChecker::isAdmin)
                        .executes(context -> auditHistory(context.getSource(), null))
                        .then(Commands.m_82127_("player")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> auditHistory(context.getSource(), EntityArgument.m_91474_(context, "player").m_20148_())))))
                .then(Commands.m_82127_("team")
                        .then(Commands.m_82127_("kitlimit").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("kit", StringArgumentType.word())
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 5))
                                                        .executes(context -> respond(context.getSource(), teams.setKitLimit(StringArgumentType.getString(context, "kit"), IntegerArgumentType.getInteger(context, "amount"), actor(context.getSource())))))))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("kit", StringArgumentType.word())
                                                .executes(context -> respond(context.getSource(), teams.clearKitLimit(StringArgumentType.getString(context, "kit"), actor(context.getSource()))))))
                                .then(Commands.m_82127_("list")
                                        .executes(context -> message(context.getSource(), teams.kitLimitStatus(), true))))
                        .then(Commands.m_82127_("reward").requires(PermissionChecker::isEventAdmin)
                                .then(Commands.m_82127_("balance")
                                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(0, 1_000_000_000))
                                                .executes(context -> {
                                                    // setReward returns nothing, so the argument's
                                                    // 0..1,000,000,000 bound is the only check seen here
                                                    // and the reply is always a success. The amount is
                                                    // not echoed back.
                                                    teams.setReward(LongArgumentType.getLong(context, "amount"), actor(context.getSource()));
                                                    return message(context.getSource(), "Set the per-player winning team reward.", true);
                                                }))))
                        .then(Commands.m_82127_("event").requires(PermissionChecker::isEventAdmin)
                                .then(Commands.m_82127_("open")
                                        .then(Commands.m_82129_("reward", LongArgumentType.longArg(0, 1_000_000_000))
                                                .executes(context -> respond(context.getSource(), teams.openStaffEvent(LongArgumentType.getLong(context, "reward"), actor(context.getSource()))))))
                                .then(Commands.m_82127_("rewardgui")
                                        .executes(context -> respond(context.getSource(), teams.openStaffEventRewardEditor(context.getSource().m_81375_()))))
                                .then(Commands.m_82127_("start")
                                        .executes(context -> respond(context.getSource(), teams.startStaffEvent(actor(context.getSource()))))))
                        .then(Commands.m_82127_("cancel").requires(PermissionChecker::isAdmin)
                                .executes(context -> {
                                    // This follows the same pattern as the duel cancel. There is
                                    // no result to inspect, so the reply is worded conditionally
                                    // and always counts as a success.
                                    teams.adminCancel();
                                    return message(context.getSource(), "Cancelled the team duel or lobby if one was active.", true);
                                })))
                .then(Commands.m_82127_("mobarena")
                        .then(Commands.m_82127_("event").requires(PermissionChecker::isEventAdmin)
                                .then(Commands.m_82127_("open")
                                        .then(Commands.m_82129_("reward", LongArgumentType.longArg(0, 1_000_000_000))
                                                .executes(context -> respond(context.getSource(), mobs.openStaffEvent(LongArgumentType.getLong(context, "reward"), actor(context.getSource()))))))
                                .then(Commands.m_82127_("rewardgui")
                                        .executes(context -> respond(context.getSource(), mobs.openStaffEventRewardEditor(context.getSource().m_81375_()))))
                                .then(Commands.m_82127_("start")
                                        .executes(context -> respond(context.getSource(), mobs.startStaffEvent(actor(context.getSource()))))))
                        .then(Commands.m_82127_("wave").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82127_("list")
                                        .executes(context -> message(context.getSource(), mobs.waveStatus(), true)))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("wave", IntegerArgumentType.integer(1, MobArenaManager.MAX_WAVE))
                                                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 500))
                                                                .executes(context -> respond(context.getSource(), mobs.setWave(
                                                                        IntegerArgumentType.getInteger(context, "wave"),
                                                                        ResourceLocationArgument.m_107011_(context, "entity").toString(),
                                                                        IntegerArgumentType.getInteger(context, "amount"),
                                                                        actor(context.getSource()))))))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("wave", IntegerArgumentType.integer(1, MobArenaManager.MAX_WAVE))
                                                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                                                        .executes(context -> respond(context.getSource(), mobs.removeWave(
                                                                IntegerArgumentType.getInteger(context, "wave"),
                                                                ResourceLocationArgument.m_107011_(context, "entity").toString(),
                                                                actor(context.getSource())))))))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("wave", IntegerArgumentType.integer(1, MobArenaManager.MAX_WAVE))
                                                .executes(context -> respond(context.getSource(), mobs.clearWave(
                                                        IntegerArgumentType.getInteger(context, "wave"),
                                                        actor(context.getSource())))))))
                        .then(Commands.m_82127_("spawn").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82127_("add")
                                        .executes(context -> mobSpawnAdd(context.getSource(), mobs)))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(1, 64))
                                                .executes(context -> respond(context.getSource(), mobs.removeSpawnPoint(IntegerArgumentType.getInteger(context, "index"), actor(context.getSource()))))))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> respond(context.getSource(), mobs.clearSpawnPoints(actor(context.getSource())))))
                                .then(Commands.m_82127_("list")
                                        .executes(context -> message(context.getSource(), mobs.spawnPointStatus(), true))))
                        .then(Commands.m_82127_("boss").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 500))
                                                        .executes(context -> respond(context.getSource(), mobs.setBoss(
                                                                ResourceLocationArgument.m_107011_(context, "entity").toString(),
                                                                IntegerArgumentType.getInteger(context, "amount"),
                                                                actor(context.getSource())))))))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> respond(context.getSource(), mobs.clearBoss(actor(context.getSource()))))))
                        .then(Commands.m_82127_("reward").requires(PermissionChecker::isEventAdmin)
                                .then(Commands.m_82127_("balance")
                                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(0, 1_000_000_000))
                                                .executes(context -> {
                                                    // setBalanceReward returns nothing. The reply is
                                                    // always a success, and the value is checked here
                                                    // only by the long argument's bound.
                                                    mobs.setBalanceReward(LongArgumentType.getLong(context, "amount"), actor(context.getSource()));
                                                    return message(context.getSource(), "Set the per-participant mob arena balance reward.", true);
                                                })))
                                .then(Commands.m_82127_("items")
                                        .executes(context -> respond(context.getSource(), mobs.openRewardEditor(context.getSource().m_81375_())))))
                        .then(Commands.m_82127_("cap").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 500))
                                        .executes(context -> respond(context.getSource(), mobs.setMobCap(IntegerArgumentType.getInteger(context, "amount"), actor(context.getSource()))))))
                        .then(Commands.m_82127_("timeout").requires(PermissionChecker::isAdmin)
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(30, 3600))
                                        .executes(context -> respond(context.getSource(), mobs.setWaveTimeout(IntegerArgumentType.getInteger(context, "seconds"), actor(context.getSource()))))))
                        .then(Commands.m_82127_("cancel").requires(PermissionChecker::isAdmin)
                                .executes(context -> {
                                    // Cancelling has no result to check, so the text hedges with
                                    // "if one was active" and the command result is always 1.
                                    mobs.adminCancel();
                                    return message(context.getSource(), "Cancelled the mob arena run or lobby if one was active.", true);
                                }))
                        .then(Commands.m_82127_("status").requires(PermissionChecker::isAdmin)
                                .executes(context -> message(context.getSource(), mobs.status(), true))))
                .then(Commands.m_82127_("kit")
                        .requires(PermissionChecker::isKitAdmin)
                        .then(Commands.m_82127_("edit")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(context -> respond(context.getSource(), manager.openKitEditor(context.getSource().m_81375_(), StringArgumentType.getString(context, "name"))))))
                        .then(Commands.m_82127_("save")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(context -> respond(context.getSource(), manager.saveKit(context.getSource().m_81375_(), StringArgumentType.getString(context, "name"))))))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(context -> respond(context.getSource(), manager.deleteKit(context.getSource().m_81375_(), StringArgumentType.getString(context, "name"))))))
                        .then(Commands.m_82127_("list")
                                .executes(context -> {
                                    // The kit names are read fresh on every call. An empty set
                                    // gives the "No duel kits saved." line; otherwise the names
                                    // are joined with ", " in the set's iteration order.
                                    Set<String> names = manager.kitNames();
                                    return message(context.getSource(), names.isEmpty() ? "No duel kits saved." : "Duel kits: " + String.join(", ", names), true);
                                })))
        );
    }

    /**
     * Reads a word argument and turns it into an ArenaId. ArenaId.parse signals an unknown name
     * with IllegalArgumentException, which is rethrown as a CommandSyntaxException. Brigadier then
     * reports it to the sender like any other argument error, and the calling lambda never reaches
     * its handler.
     */
    private static ArenaId arenaName(
            CommandContext<CommandSourceStack> context,
            String argument
    ) throws CommandSyntaxException {
        String value = StringArgumentType.getString(context, argument);
        try {
            return ArenaId.parse(value);
        } catch (IllegalArgumentException ignored) {
            throw INVALID_ARENA.create(value);
        }
    }

    /**
     * Changes the border diameter of a single arena, then records "arena.border" with the detail
     * "<commandName>=<diameter>"; a 512 diameter ends in "=512". The argument type has already
     * bounded the diameter to 32..2048. The reply reminds staff that the change still needs
     * validation and publishing.
     */
    private static int arenaBorder(
            CommandSourceStack source,
            DuelManager manager,
            ArenaId arena,
            int diameter
    ) {
        manager.arena().setBorder(source.m_81377_(), arena, diameter);
        audit(source, "arena.border", arena.commandName() + "=" + diameter);
        return message(source, "Set only the " + arena.commandName()
                + " arena border to " + diameter + " blocks. Publish after validation.", true);
    }

    /**
     * Stores the sender's current block position as spawn slot 1 or 2; the argument type bounds
     * the slot. The position is accepted only while the player stands in the arena's own
     * dimension. Otherwise a failure reply is returned, and nothing is stored or audited.
     */
    private static int arenaSpawn(
            CommandSourceStack source,
            DuelManager manager,
            ArenaId arena,
            int slot
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Compares the dimension key of the player's level with the arena's. A spawn recorded from
        // another dimension would be coordinates in a different world from the arena.
        if (!player.m_9236_().m_46472_().equals(arena.dimension())) {
            return message(source, "Stand inside that arena dimension first.", false);
        }
        // The settings go to manager.arena(), keyed by source.m_81377_() and the arena; the
        // position is read again for the audit line below.
        manager.arena().setSpawn(source.m_81377_(), arena, slot, player.m_20183_());
        // The audit detail holds the slot and the position text from m_123344_, so the log shows
        // where the spawn was placed.
        audit(source, "arena.spawn", arena.commandName() + " slot " + slot + " "
                + player.m_20183_().m_123344_());
        return message(source, "Set " + arena.commandName() + " spawn " + slot + ". Publish after validation.", true);
    }

    /**
     * Adds the sender's position as a mob spawn point, but only while the sender stands in
     * ArenaId.MOB's dimension. The actor UUID is passed to addSpawnPoint, and no audit call is
     * made in this method. The reply comes from the returned Result.
     */
    private static int mobSpawnAdd(CommandSourceStack source, MobArenaManager mobs)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!player.m_9236_().m_46472_().equals(ArenaId.MOB.dimension())) {
            return message(source, "Stand in the mob-arena dimension to add a mob spawn point.", false);
        }
        return respond(source, mobs.addSpawnPoint(player.m_20183_(), actor(source)));
    }

    /**
     * Records the sender's position as the arena's spectator point. It uses the same dimension
     * guard as arenaSpawn and audits the arena name together with the position text.
     */
    private static int arenaSpectator(
            CommandSourceStack source,
            DuelManager manager,
            ArenaId arena
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!player.m_9236_().m_46472_().equals(arena.dimension())) {
            return message(source, "Stand inside that arena dimension first.", false);
        }
        manager.arena().setSpectator(source.m_81377_(), arena, player.m_20183_());
        audit(source, "arena.spectator", arena.commandName() + " " + player.m_20183_().m_123344_());
        return message(source, "Set the " + arena.commandName()
                + " spectator point. Publish after validation.", true);
    }

    /**
     * Disables one arena with a reason; the command tree passes "Maintenance" when the greedy
     * reason argument is left out. If disable returns false, the reply is a failure and the audit
     * is skipped. The refusal text names active reset or recording work as the cause.
     */
    private static int arenaDisable(
            CommandSourceStack source,
            DuelManager manager,
            ArenaId arena,
            String reason
    ) {
        if (!manager.arena().disable(source.m_81377_(), arena, reason)) {
            return message(source,
                    "That arena has active reset or recording work. Finish or cancel it first.", false);
        }
        // The audit is written only after a successful disable, with the reason appended after the
        // name, e.g. "<name>: Maintenance".
        audit(source, "arena.disable", arena.commandName() + ": " + reason);
        return message(source, "Disabled only the " + arena.commandName()
                + " arena for maintenance.", true);
    }

    /**
     * Runs validation for one arena. An empty list returns 1 with a green pass line. Otherwise the
     * method sends a red header and one red "- " line per error, then returns 0, so the command
     * result signals failure.
     */
    private static int arenaValidate(
            CommandSourceStack source,
            DuelManager manager,
            ArenaId arena
    ) {
        List<String> errors = manager.arena().validate(source.m_81377_(), arena);
        if (errors.isEmpty()) {
            return message(source, arena.commandName() + " arena validation passed.", true);
        }
        source.m_243053_(Component.m_237113_("§c" + arena.commandName() + " arena validation failed:"));
        errors.forEach(error -> source.m_243053_(Component.m_237113_("§c- " + error)));
        return 0;
    }

    /**
     * Publishes and enables an arena. It is refused while ArenaCopyService reports busy, since
     * copy or checkpoint work may still be writing arena dimensions.
     */
    private static int arenaPublish(
            CommandSourceStack source,
            DuelManager manager,
            BuilderAccessManager builders,
            ArenaCopyService copy,
            ArenaId arena
    ) {
        if (copy.busy()) {
            return message(source, "Wait for arena copy/checkpoint work to finish before publishing.", false);
        }
        // publish returns a list of problems. If any are found, reporting is handed to
        // arenaValidate, which validates again, prints that list and returns its own result in
        // place of a publish confirmation.
        List<String> errors = manager.arena().publish(source.m_81377_(), arena);
        if (!errors.isEmpty()) {
            return arenaValidate(source, manager, arena);
        }
        // returnBuilders is called for this arena only after a successful publish, and
        // "arena.publish" is audited after it.
        builders.returnBuilders(arena);
        audit(source, "arena.publish", arena.commandName());
        return message(source, "Published and enabled the " + arena.commandName() + " arena.", true);
    }

    /**
     * Overwrites the target arena's dimension with the source arena's. Three guards run first, and
     * each one returns a failure reply with no side effects. No match may be recording and no
     * reset may be running, the target must already be disabled, and no online player may be in
     * the target dimension.
     */
    private static int arenaCopy(
            CommandSourceStack source,
            ArenaCopyService copy,
            DuelManager manager,
            BuilderAccessManager builders,
            ArenaId target,
            ArenaId from
    ) {
        if (manager.arena().isRecording() || manager.arena().isResetting()) {
            return message(source, "Finish the active match or reset before copying an arena.", false);
        }
        // The target's settings come from DuelSavedData. They are used both for the disabled check
        // and, below, for the border diameter.
        ArenaSettings targetSettings = DuelSavedData.get(source.m_81377_()).arena(target);
        if (!targetSettings.disabled()) {
            return message(source, "Disable the target arena before copying into it.", false);
        }
        // Scans every online player. Anyone whose level's dimension key equals the target's blocks
        // the copy.
        if (source.m_81377_().m_6846_().m_11314_().stream()
                .anyMatch(player -> player.m_9236_().m_46472_().equals(target.dimension()))) {
            return message(source, "Every player must leave the target arena before it can be overwritten.", false);
        }
        // Only the smaller of the two border diameters is copied. With a target of 256 and a
        // source of 512, a 256-block area is copied, so the copied area fits inside both arenas'
        // borders.
        int diameter = Math.min(targetSettings.borderDiameter(),
                DuelSavedData.get(source.m_81377_()).arena(from).borderDiameter());
        // returnBuilders runs before copy.start, so it takes effect even if the copy then fails to
        // start.
        builders.returnBuilders(target);
        // The copy service receives a label "<source> -> <target>" and the actor. start returns a
        // flag that becomes both the reply colour and the command result.
        boolean started = copy.start(source.m_81377_(), from.dimension(), target.dimension(), diameter,
                from.commandName() + " -> " + target.commandName(), actor(source));
        return message(source, started
                ? "Arena copy started. The source will not be modified."
                : "Arena copy could not start; check dimensions and copy status.", started);
    }

    /**
     * Creates or restores a checkpoint for one arena through the same copy service. The guards
     * match arenaCopy: no recording or reset running, the arena disabled, and its dimension empty
     * of players.
     */
    private static int arenaCheckpoint(
            CommandSourceStack source,
            DuelManager manager,
            ArenaCopyService copy,
            ArenaId arena,
            boolean restore
    ) {
        if (manager.arena().isRecording() || manager.arena().isResetting()) {
            return message(source, "Finish the active match or reset before checkpoint work.", false);
        }
        ArenaSettings settings = DuelSavedData.get(source.m_81377_()).arena(arena);
        if (!settings.disabled()) {
            return message(source, "Disable the arena before creating or restoring a checkpoint.", false);
        }
        if (source.m_81377_().m_6846_().m_11314_().stream()
                .anyMatch(player -> player.m_9236_().m_46472_().equals(arena.dimension()))) {
            return message(source, "Every player must leave the arena before checkpoint work.", false);
        }
        // The checkpoint has its own dimension, given by checkpointDimension. Restore copies
        // checkpoint to arena and create copies arena to checkpoint, and both use the arena's own
        // border diameter.
        ResourceKey<Level> checkpoint = ArenaCopyService.checkpointDimension(arena);
        boolean started = restore
                ? copy.start(source.m_81377_(), checkpoint, arena.dimension(), settings.borderDiameter(),
                        "restore " + arena.commandName() + " checkpoint", actor(source))
                : copy.start(source.m_81377_(), arena.dimension(), checkpoint, settings.borderDiameter(),
                        "create " + arena.commandName() + " checkpoint", actor(source));
        // The start flag doubles as the success flag, so a refused start returns 0.
        return message(source, started
                ? "Checkpoint operation started."
                : "Checkpoint operation could not start.", started);
    }

    /**
     * Forces a reset of one arena. A running match or reset blocks it first. A reset journal
     * pending for a different arena also blocks it, but only while that journal still has entries
     * or an entity baseline was captured; the refusal names the arena the journal belongs to.
     */
    private static int arenaReset(
            CommandSourceStack source,
            DuelManager manager,
            ArenaId arena
    ) {
        if (manager.arena().isRecording() || manager.arena().isResetting()) {
            return message(source, "An arena match or reset is already active.", false);
        }
        // A null pendingResetArena result skips the ownership check completely.
        ArenaId journalArena = manager.arena().pendingResetArena(source.m_81377_());
        DuelSavedData data = DuelSavedData.get(source.m_81377_());
        // Example: the journal is pending for arena A, a reset is asked for B, and the journal is
        // non-empty, so the command is refused. With an empty journal and no captured baseline it
        // goes ahead. The comparison uses !=, meaning reference identity of the ArenaId values.
        if (journalArena != null && journalArena != arena
                && (!data.journal().isEmpty() || data.entityBaselineCaptured())) {
            return message(source, "The pending reset journal belongs to the "
                    + journalArena.commandName() + " arena.", false);
        }
        // forceReset is called first and the "arena.reset" audit entry is written after it.
        manager.arena().forceReset(source.m_81377_(), arena);
        audit(source, "arena.reset", arena.commandName());
        return message(source, "Started the " + arena.commandName() + " arena reset.", true);
    }

    /**
     * Lists audit entries, optionally narrowed to one player. An entry matches if that player is
     * the recorded actor or if the UUID's text appears anywhere in the detail string. The bare
     * "audit" form passes null and sees every entry.
     */
    private static int auditHistory(CommandSourceStack source, UUID playerId) {
        List<DuelSavedData.AuditEntry> entries = DuelSavedData.get(source.m_81377_()).audit();
        if (playerId != null) {
            entries = entries.stream()
                    .filter(entry -> playerId.equals(entry.actor())
                            || entry.detail().contains(playerId.toString()))
                    .toList();
        }
        // The same message covers both "nothing stored" and "nothing matches this player", since
        // the check runs after filtering.
        if (entries.isEmpty()) {
            return message(source, "No duel audit entries are stored.", true);
        }
        // skip(max(0, size - 20)) keeps the last 20 in stored order. With 35 entries it skips 15
        // and prints entries 16 to 35; with 8 it skips none. Times are epoch milliseconds shown in
        // Instant's ISO-8601 UTC form.
        entries.stream()
                .skip(Math.max(0, entries.size() - 20))
                .forEach(entry -> source.m_243053_(Component.m_237113_(
                        "§7" + Instant.ofEpochMilli(entry.time()) + " §e" + entry.action()
                                + " §f" + entry.detail())));
        return 1;
    }

    /**
     * Shows the most recent stored matches that include the player; a null id would keep every
     * match. Each line gives time, mode, participants, winners and result, with names resolved
     * through profileName.
     */
    private static int matchHistory(CommandSourceStack source, UUID playerId) {
        List<DuelSavedData.MatchHistoryEntry> entries = DuelSavedData.get(source.m_81377_())
                .matchHistory().stream()
                .filter(entry -> playerId == null || entry.includes(playerId))
                .toList();
        if (entries.isEmpty()) {
            return message(source, "No completed arena matches are stored for that player.", true);
        }
        // Uses the same tail window as the audit view but of size 10. With 14 matches it calls
        // skip(4) and prints the last 10.
        entries.stream()
                .skip(Math.max(0, entries.size() - 10))
                .forEach(entry -> {
                    String participants = entry.participants().stream()
                            .map(id -> profileName(source, id))
                            .collect(Collectors.joining(", "));
                    // An empty winners list prints "draw/no winner" rather than an empty name
                    // list.
                    String winners = entry.winners().isEmpty() ? "draw/no winner" : entry.winners().stream()
                            .map(id -> profileName(source, id))
                            .collect(Collectors.joining(", "));
                    source.m_243053_(Component.m_237113_("§7" + Instant.ofEpochMilli(entry.time()) + " §6"
                            + entry.mode() + " §f" + participants + " §7| §a" + winners + " §7| §f" + entry.result()));
                });
        return 1;
    }

    /**
     * Resolves a UUID to a display name through the lookup reached by m_129927_().m_11002_. When
     * that Optional is empty, the raw UUID string is used, so an unknown player still gets a
     * printable label.
     */
    private static String profileName(CommandSourceStack source, UUID id) {
        return source.m_81377_().m_129927_()
                .m_11002_(id).map(GameProfile::getName).orElse(id.toString());
    }

    /**
     * The page number is 1-based. The argument type bounds it to 1..4 and the bare forms pass 1,
     * so pages[page - 1] stays inside the four-entry array; page 4 reads index 3.
     */
    private static int playerHelp(CommandSourceStack source, int page) {
        String[] pages = {
                "§6Duel Help 1/4 §f1v1: /duel challenge <player> item|balance|full|own|kit <name>, then accept and confirm.",
                "§6Duel Help 2/4 §fTeams: challenge|accept|join|leave|start|status; click a kit or use /duel team kit <kit>.",
                "§6Duel Help 3/4 §fMob arena: personal non-storage equipment; create|join|leave|start|status; event join.",
                "§6Duel Help 4/4 §fUtilities: history, kit preview, spectate next|previous|player, leave, claim, toggle."
        };
        return message(source, pages[page - 1], true);
    }

    /**
     * Uses the same scheme with five pages. The argument is bounded to 1..5 and the bare root
     * passes 1, so index page - 1 lies in 0..4.
     */
    private static int staffHelp(CommandSourceStack source, int page) {
        String[] pages = {
                "§6Duel Staff Help 1/5 §fNodes: admin=arena ops, kit=save/edit/delete preset kits, event=staff events/rewards.",
                "§6Duel Staff Help 2/5 §fMaintenance: disable, invite, checkpoint create/restore.",
                "§6Duel Staff Help 3/5 §fCopy: /dueladmin arena copy <target> <source> confirm.",
                "§6Duel Staff Help 4/5 §fTeam event: open <balance>, rewardgui, start; team reward balance.",
                "§6Duel Staff Help 5/5 §fMob: wave add/remove/clear/list; spawn add/remove/clear/list; boss, rewards, events."
        };
        return message(source, pages[page - 1], true);
    }

    // Null when the command is not run by a player (e.g. console).
    private static UUID actor(CommandSourceStack source) {
        return source.m_81373_() instanceof ServerPlayer player ? player.m_20148_() : null;
    }

    /**
     * Appends an audit record through DuelSavedData with the sender's UUID as actor, which is null
     * from a non-player source. The arena handlers call this only after their change has been
     * applied.
     */
    private static void audit(CommandSourceStack source, String action, String detail) {
        DuelSavedData.get(source.m_81377_()).addAudit(actor(source), action, detail);
    }

    /**
     * Forwards the sender, the target and the count to DuelManager.challengeItem. The count is 0
     * for the bare item form and at least 1 otherwise. The reply comes from the returned Result.
     */
    private static int challengeItem(CommandSourceStack source, ServerPlayer target, int count, DuelManager manager) throws CommandSyntaxException {
        return respond(source, manager.challengeItem(source.m_81375_(), target, count));
    }

    /**
     * Forwards a balance wager; the long argument guarantees an amount of at least 1 before this
     * is reached.
     */
    private static int challengeBalance(CommandSourceStack source, ServerPlayer target, long amount, DuelManager manager) throws CommandSyntaxException {
        return respond(source, manager.challengeBalance(source.m_81375_(), target, amount));
    }

    /**
     * Mirrors challengeItem for the accepting side, with the named player as challenger and the
     * same count of 0 for the bare form.
     */
    private static int acceptItem(CommandSourceStack source, ServerPlayer challenger, int count, DuelManager manager) throws CommandSyntaxException {
        return respond(source, manager.acceptItem(source.m_81375_(), challenger, count));
    }

    /**
     * Mirrors challengeBalance for the accepting side; the amount has the same minimum of 1.
     */
    private static int acceptBalance(CommandSourceStack source, ServerPlayer challenger, long amount, DuelManager manager) throws CommandSyntaxException {
        return respond(source, manager.acceptBalance(source.m_81375_(), challenger, amount));
    }

    /**
     * claim returns how many wager stacks were delivered. Zero is reported as a failure with a
     * hint to free inventory space, and any positive count is a success.
     */
    private static int claim(CommandSourceStack source, DuelManager manager) throws CommandSyntaxException {
        int delivered = manager.claim(source.m_81375_());
        return message(source, delivered == 0
                ? "No wager stacks could be delivered; make inventory space and try again."
                : "Delivered " + delivered + " wager stack(s).", delivered > 0);
    }

    /**
     * Reports stored reward stacks without delivering them. Both a zero and a non-zero count give
     * a success reply.
     */
    private static int claimStatus(CommandSourceStack source, DuelManager manager) throws CommandSyntaxException {
        int pending = manager.pendingClaims(source.m_81375_());
        return message(source, pending == 0 ? "You have no stored duel reward stacks."
                : "You have " + pending + " safely stored duel reward stack(s).", true);
    }

    /**
     * Prints a gold header and then each queue line in yellow, and returns the number of lines as
     * the command result. An empty queue returns 1 with a single message.
     */
    private static int queueList(CommandSourceStack source, DuelManager manager) {
        List<String> lines = manager.queueLines();
        if (lines.isEmpty()) {
            return message(source, "The duel queue is empty.", true);
        }
        source.m_243053_(Component.m_237113_("§6Duel Queue:"));
        lines.forEach(line -> source.m_243053_(Component.m_237113_("§e" + line)));
        return lines.size();
    }

    /**
     * Lists the unresolved economy transactions from saved data, one red line each. The result is
     * the entry count, or 1 when there are none.
     */
    private static int transactions(CommandSourceStack source) {
        List<String> entries = DuelSavedData.get(source.m_81377_()).unresolvedTransactions();
        if (entries.isEmpty()) {
            return message(source, "No unresolved duel economy transactions.", true);
        }
        source.m_243053_(Component.m_237113_("§cUnresolved duel economy transactions:"));
        entries.forEach(entry -> source.m_243053_(Component.m_237113_("§c- " + entry)));
        return entries.size();
    }

    /**
     * Always replies with success, even when zero records were cleared. The count comes from
     * clearUnresolved, and the text asks for a save and restart before duels are used again.
     */
    private static int clearTransactions(CommandSourceStack source) {
        int cleared = DuelSavedData.get(source.m_81377_()).clearUnresolved();
        return message(source, "Cleared " + cleared + " reconciled transaction record(s). "
                + "Save and restart before using duels.", true);
    }

    /**
     * Bridges a DuelManager.Result to a reply: its message and its success flag are passed
     * straight to message.
     */
    private static int respond(CommandSourceStack source, DuelManager.Result result) {
        return message(source, result.message(), result.success());
    }

    /**
     * Formats every reply in one place, with §a (green) for success and §c (red) for failure. The
     * 1 or 0 it returns becomes the Brigadier command result, which is why the handlers return
     * message(...) directly.
     */
    private static int message(CommandSourceStack source, String text, boolean success) {
        source.m_243053_(Component.m_237113_((success ? "§a" : "§c") + text));
        return success ? 1 : 0;
    }
}
