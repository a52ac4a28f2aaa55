/*
 * Applies punishments to a player's actions. login records the player, caches any mute and returns
 * a ban in force. chat and command check the cached mute, and screen and muteMessage render the
 * texts for a ban and a mute.
 */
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

    /** Records the player, loads its mute and gives its ban or ip ban in force. */
    public Punishment login(UUID uuid, String name, String ip) {
        // Recorded before the ban check, so a banned player's name and IP still update the
        // history.
        core.service().seen(uuid, name, ip);
        core.service().loadMute(uuid);
        return core.service().activeBan(uuid, ip);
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

    public boolean chat(OnlinePlayer player, String message) {
        Punishment mute = mute(player.uuid());
        if (mute != null) player.send(muteMessage(player, mute));
        // True means the player is muted and has already been told so.
        return mute != null;
    }

    public boolean command(OnlinePlayer player, String message) {
        // Takes the word after the first character, lowercased: "/MSG Bob hi" gives msg.
        String name = message.substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        return mutedCommands.contains(name) && chat(player, message);
    }
}
