/*
 * Wraps a BungeeCord command sender as the core's Sender, or a proxied player as its OnlinePlayer.
 * The of factories pick the subclass: a ProxiedPlayer becomes a BungeePlayer, and anything else a
 * plain BungeeSender whose uuid and locale are null. Messages go out through the shared
 * BungeeAudiences. Kicks serialize the component to legacy section-sign text, because the proxy's
 * disconnect takes BungeeCord chat components.
 */
package uz.finex.bans.bungee;

import java.net.InetSocketAddress;
import java.util.Locale;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Sender;
import uz.finex.bans.lib.kyori.adventure.platform.bungeecord.BungeeAudiences;
import uz.finex.bans.lib.kyori.adventure.text.Component;
import uz.finex.bans.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class BungeeSender implements Sender {
    /**
     * Legacy serializer for section-sign colour codes; kick uses it to turn an Adventure component
     * into text that TextComponent.fromLegacy can parse.
     */
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();

    protected final CommandSender sender;
    protected final BungeeAudiences audiences;

    private BungeeSender(CommandSender sender, BungeeAudiences audiences) {
        this.sender = sender;
        this.audiences = audiences;
    }

    public static Sender of(CommandSender sender, BungeeAudiences audiences) {
        return sender instanceof ProxiedPlayer p ? new BungeePlayer(p, audiences) : new BungeeSender(sender, audiences);
    }

    public static OnlinePlayer of(ProxiedPlayer player, BungeeAudiences audiences) {
        return new BungeePlayer(player, audiences);
    }

    @Override
    public java.util.UUID uuid() {
        // Senders that are not players, such as the console, have no UUID; BungeePlayer overrides
        // this with the player's UUID.
        return null;
    }

    @Override
    public String name() {
        return sender.getName();
    }

    @Override
    public boolean hasPermission(String node) {
        return sender.hasPermission(node);
    }

    @Override
    public void send(Component message) {
        audiences.sender(sender).sendMessage(message);
    }

    @Override
    public String locale() {
        return null;
    }

    public static class BungeePlayer extends BungeeSender implements OnlinePlayer {
        private final ProxiedPlayer player;

        BungeePlayer(ProxiedPlayer player, BungeeAudiences audiences) {
            super(player, audiences);
            this.player = player;
        }

        @Override
        public java.util.UUID uuid() {
            return player.getUniqueId();
        }

        @Override
        public String locale() {
            Locale l = player.getLocale();
            // Keeps only the lowercase language code, so a locale of en_US gives "en"; a missing
            // client locale gives null.
            return l == null ? null : l.getLanguage().toLowerCase(Locale.ROOT);
        }

        @Override
        public String ip() {
            // Only an InetSocketAddress yields a host address string; any other socket address
            // type gives null.
            return player.getSocketAddress() instanceof InetSocketAddress a ? a.getAddress().getHostAddress() : null;
        }

        @Override
        public void kick(Component screen) {
            player.disconnect(net.md_5.bungee.api.chat.TextComponent.fromLegacy(SECTION.serialize(screen)));
        }
    }
}
