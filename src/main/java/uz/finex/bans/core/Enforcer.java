package uz.finex.bans.core;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uz.finex.bans.lib.kyori.adventure.text.Component;
import uz.finex.bans.model.Punishment;

/**
 * The checks at login, in chat and on commands.
 */
public class Enforcer {
    private final BansCore core;
    private final List<String> mutedCommands;

    Enforcer(BansCore core, List<String> mutedCommands) {
        this.core = core;
        this.mutedCommands = mutedCommands;
    }

    /** Records the player and loads its mute; returns its active ban or ip ban, or null. */
    public Punishment login(UUID uuid, String name, String ip) {
        PunishmentService service = core.service();
        service.seen(uuid, name, ip);
        service.loadMute(uuid);
        return service.activeBan(uuid, ip);
    }

    public Component screen(String locale, Punishment ban) {
        return core.message(locale, "ban-screen", ban);
    }

    public Punishment mute(UUID uuid) {
        return core.service().mute(uuid);
    }

    public Component muteMessage(Sender sender, Punishment mute) {
        return core.message(sender.locale(), "muted", mute);
    }

    /** True, after telling the player why, when the player is muted. */
    public boolean chat(OnlinePlayer player, String message) {
        Punishment mute = mute(player.uuid());
        if (mute != null) player.send(muteMessage(player, mute));
        return mute != null;
    }

    public boolean command(OnlinePlayer player, String message) {
        String name = message.replaceFirst("^/", "").split(" ", 2)[0].toLowerCase(Locale.ROOT);
        return mutedCommands.contains(name) && chat(player, message);
    }
}
