/*
 * Runs one of the six punishment commands, chosen by the name given at construction, against the
 * player named in the first argument. It resolves the target's UUID and IP from the proxy or from
 * the database history, then builds a Punishment from an optional duration and the remaining words
 * as the reason. It stores, ends or enforces that punishment through PunishmentService and the
 * Enforcer. Every command that passes its checks ends by sending the notify message for its name
 * to the console and to online staff with finexbans.notify.
 */
package uz.finex.bans.cmd;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Platform;
import uz.finex.bans.core.PunishmentService;
import uz.finex.bans.core.Sender;
import uz.finex.bans.model.Punishment;

/**
 * ban, ipban, mute, kick, unban or unmute, by name; each needs finexbans.name.
 */
public class PunishCommand implements CoreCommand {
    /**
     * A duration is one number and one unit letter matched against the whole argument, so 30m
     * matches but 1h30m does not and is read as part of the reason.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhd])");
    private static final long[] SECONDS = {1, 60, 3600, 86400};

    private final BansCore core;
    private final String name;

    public PunishCommand(BansCore core, String name) {
        this.core = core;
        this.name = name;
    }

    @Override
    public void run(Sender sender, String[] args) {
        String locale = sender.locale();
        boolean kick = name.equals("kick");
        if (!sender.hasPermission("finexbans." + name)) {
            sender.send(core.message(locale, "no-permission", null));
            return;
        }
        if (args.length == 0) {
            String usage = name.startsWith("un") ? "" : kick ? " [reason...]" : " [duration] [reason...]";
            sender.send(core.message(locale, "usage", null, "command", name, "args", usage));
            return;
        }
        // Online, else by the last name seen, else (offline mode) the offline UUID.
        Platform platform = core.platform();
        PunishmentService service = core.service();
        OnlinePlayer exact = platform.playerExact(args[0]);
        UUID uuid = exact != null ? exact.uuid() : service.uuid(args[0]);
        if (uuid == null && !platform.onlineMode()) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[0]).getBytes(StandardCharsets.UTF_8));
        }
        OnlinePlayer online = exact != null ? exact : platform.player(uuid);
        String ip = online != null ? online.ip() : service.ip(uuid);
        // && binds tighter than ||: the target must be known, a kick needs it online, and an ip
        // ban needs an IP from the connection or the players table.
        if (uuid == null || kick && online == null || ip == null && name.equals("ipban")) {
            sender.send(core.message(locale, "not-found", null, "player", args[0]));
            return;
        }
        // Kicks match against an empty string, so their second word always starts the reason.
        Matcher duration = DURATION.matcher(args.length > 1 && !kick ? args[1] : "");
        boolean timed = duration.matches();
        String reason = String.join(" ", Arrays.copyOfRange(args, timed ? 2 : 1, args.length));
        long now = System.currentTimeMillis();
        // until is now plus the amount in milliseconds: 2h indexes "smhd" at 2, giving 2 × 3600 ×
        // 1000 = 7,200,000 ms after now. Without a duration until is 0, which means permanent, and
        // an empty reason takes the default-reason setting.
        Punishment p = new Punishment(name, uuid, online != null ? online.name() : args[0], ip, reason.isEmpty() ? core.setting("default-reason") : reason,
                sender.name(), now, timed ? now + Long.parseLong(duration.group(1)) * SECONDS["smhd".indexOf(duration.group(2))] * 1000 : 0, true);

        switch (name) {
            case "unban" -> {
                // Unban lifts bans and ip bans alike; false means nothing was in force.
                if (!service.end(uuid, "ban", "ipban")) {
                    sender.send(core.message(locale, "not-banned", p));
                    return;
                }
            }
            case "unmute" -> {
                // mute is passed twice to fill both type slots of the query; the cached mute is
                // dropped only after a successful end, so the player can chat at once.
                if (!service.end(uuid, "mute", "mute")) {
                    sender.send(core.message(locale, "not-muted", p));
                    return;
                }
                service.forget(uuid);
                if (online != null) online.send(core.message(online.locale(), "unmuted", p));
            }
            case "mute" -> {
                service.add(p);
                if (online != null) {
                    // Reloads the mute into the cache right after the insert so chat checks see
                    // it; the query picks the newest row, which is this one.
                    service.loadMute(uuid);
                    online.send(core.enforcer().muteMessage(online, p));
                }
            }
            // online cannot be null here, because a kick without an online target returned above.
            case "kick" -> platform.sync(() -> online.kick(core.message(online.locale(), "kick-screen", p)));
            default -> {
                service.add(p);
                if (online != null) platform.sync(() -> online.kick(core.enforcer().screen(online.locale(), p)));
            }
        }
        // With a null locale the lookup key starts with "null.", so the console normally gets the
        // default text.
        platform.console().send(core.message(null, "notify." + name, p));
        for (OnlinePlayer staff : platform.onlinePlayers()) {
            if (staff.hasPermission("finexbans.notify")) staff.send(core.message(staff.locale(), "notify." + name, p));
        }
    }

    @Override
    public List<String> complete(Sender sender, String[] args) {
        if (args.length != 1 || !sender.hasPermission("finexbans." + name)) return List.of();
        // Prefix match on online names, ignoring case: "ste" completes Steve.
        return core.platform().onlinePlayers().stream().map(Sender::name).filter(n -> n.regionMatches(true, 0, args[0], 0, args[0].length())).toList();
    }
}
