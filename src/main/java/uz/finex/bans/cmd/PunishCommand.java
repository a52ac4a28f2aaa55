package uz.finex.bans.cmd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * ban, ipban, mute, kick, unban or unmute, by name; each needs the permission finexbans.name.
 */
public class PunishCommand implements CoreCommand {
    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhd])");
    private static final Map<String, Long> UNITS = Map.of("s", 1000L, "m", 60_000L, "h", 3_600_000L, "d", 86_400_000L);

    private final BansCore core;
    private final String name;

    public PunishCommand(BansCore core, String name) {
        this.core = core;
        this.name = name;
    }

    @Override
    public void run(Sender sender, String[] args) {
        String locale = sender.locale();
        if (!sender.hasPermission("finexbans." + name)) {
            sender.send(core.message(locale, "no-permission", null));
            return;
        }
        if (args.length == 0) {
            String usage = name.startsWith("un") ? "" : name.equals("kick") ? " [reason...]" : " [duration] [reason...]";
            sender.send(core.message(locale, "usage", null, "command", name, "args", usage));
            return;
        }
        Platform platform = core.platform();
        PunishmentService service = core.service();
        // Online first, then by the last name seen at login, then (offline mode only) the
        // offline-mode UUID.
        OnlinePlayer online = platform.playerExact(args[0]);
        UUID uuid = online != null ? online.uuid() : service.uuid(args[0]);
        if (uuid == null && !platform.onlineMode()) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[0]).getBytes(StandardCharsets.UTF_8));
        }
        String ip = online != null ? online.ip() : service.ip(uuid);
        if (uuid == null || online == null && name.equals("kick") || ip == null && name.equals("ipban")) {
            sender.send(core.message(locale, "not-found", null, "player", args[0]));
            return;
        }
        long now = System.currentTimeMillis();
        long until = 0;
        int from = 1;
        Matcher duration = DURATION.matcher(args.length > 1 && !name.equals("kick") ? args[1] : "");
        if (duration.matches()) {
            until = now + Long.parseLong(duration.group(1)) * UNITS.get(duration.group(2));
            from = 2;
        }
        String reason = from < args.length ? String.join(" ", Arrays.copyOfRange(args, from, args.length)) : core.setting("default-reason");
        Punishment p = new Punishment(name, uuid, online != null ? online.name() : args[0], ip, reason, sender.name(), now, until, true);

        if (name.startsWith("un")) {
            boolean ban = name.equals("unban");
            if (service.end(uuid, ban ? "ban" : "mute", ban ? "ipban" : "mute") == 0) {
                sender.send(core.message(locale, ban ? "not-banned" : "not-muted", p));
                return;
            }
            if (!ban) {
                service.forget(uuid);
                if (online != null) online.send(core.message(online.locale(), "unmuted", p));
            }
        } else if (name.equals("mute")) {
            service.add(p);
            if (online != null) {
                service.loadMute(uuid);
                online.send(core.enforcer().muteMessage(online, p));
            }
        } else {
            if (!name.equals("kick")) service.add(p);
            if (online != null) {
                platform.sync(() -> online.kick(name.equals("kick")
                        ? core.message(online.locale(), "kick-screen", p) : core.enforcer().screen(online.locale(), p)));
            }
        }
        // The console has every permission, so it is always told.
        List<Sender> staff = new ArrayList<>(platform.onlinePlayers());
        staff.add(0, platform.console());
        for (Sender s : staff) {
            if (s.hasPermission("finexbans.notify")) s.send(core.message(s.locale(), "notify." + name, p));
        }
    }

    @Override
    public List<String> complete(Sender sender, String[] args) {
        if (args.length != 1 || !sender.hasPermission("finexbans." + name)) return List.of();
        String typed = args[0].toLowerCase(Locale.ROOT);
        return core.platform().onlinePlayers().stream().map(Sender::name).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }
}
