/*
 * Connects the ban system to BungeeCord events. Logins are checked against active bans, and a
 * player's first backend connection shows any active mute. Chat and commands go to the enforcer,
 * which decides whether to cancel them, and disconnects tell the service to forget the player.
 * Each handler wraps the proxy player with BungeeSender.of before calling the core.
 */
package uz.finex.bans.bungee;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.lib.kyori.adventure.platform.bungeecord.BungeeAudiences;
import uz.finex.bans.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import uz.finex.bans.model.Punishment;

public class Listeners implements Listener {
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();

    private final BansCore core;
    private final BungeeAudiences audiences;

    public Listeners(BansCore core, BungeeAudiences audiences) {
        this.core = core;
        this.audiences = audiences;
    }

    /** Checks for an active ban off the main thread, holding the login until the check is done. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(LoginEvent event) {
        net.md_5.bungee.api.connection.PendingConnection c = event.getConnection();
        UUID uuid = c.getUniqueId();
        String name = c.getName();
        String ip = c.getSocketAddress() instanceof InetSocketAddress a ? a.getAddress().getHostAddress() : null;
        // Connections without a UUID pass through with no ban check.
        if (uuid == null) return;

        event.registerIntent(plugin());
        ProxyServer.getInstance().getScheduler().runAsync(plugin(), () -> {
            try {
                Punishment ban = core.enforcer().login(uuid, name, ip);
                if (ban != null) {
                    event.setCancelled(true);
                    // The kick reason is the enforcer's screen for this ban, serialized to legacy
                    // text for BungeeCord.
                    event.setReason(TextComponent.fromLegacy(SECTION.serialize(core.enforcer().screen(null, ban))));
                }
            } finally {
                // completeIntent sits in finally so an exception from the lookup still releases
                // the held login; the event then stays uncancelled and the player gets in.
                event.completeIntent(plugin());
            }
        });
    }

    private net.md_5.bungee.api.plugin.Plugin plugin() {
        // Casts the core's platform back to this plugin class, because the scheduler and intent
        // calls need a Plugin handle.
        return (FinExBansBungee) core.platform();
    }

    @EventHandler
    public void onServerConnected(ServerConnectedEvent event) {
        net.md_5.bungee.api.connection.ProxiedPlayer p = event.getPlayer();
        // During ServerConnectedEvent, getServer is still null only on the first backend
        // connection, so the mute notice appears once per proxy session, not on each server
        // switch.
        if (p.getServer() != null) return;
        OnlinePlayer player = BungeeSender.of(p, audiences);
        Punishment mute = core.enforcer().mute(player.uuid());
        if (mute != null) {
            player.send(core.enforcer().muteMessage(player, mute));
        }
    }

    /**
     * LOWEST priority runs before most other listeners. Events another listener has already cancelled
     * are left alone.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(ChatEvent event) {
        if (event.isCancelled() || !(event.getSender() instanceof net.md_5.bungee.api.connection.ProxiedPlayer p)) return;
        OnlinePlayer player = BungeeSender.of(p, audiences);
        // Backend commands and proxy commands both go through the command check; any other message
        // is treated as chat.
        boolean cancel = event.isCommand() || event.isProxyCommand()
                ? core.enforcer().command(player, event.getMessage())
                : core.enforcer().chat(player, event.getMessage());
        if (cancel) event.setCancelled(true);
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // Tells the service to forget the leaving player's UUID.
        core.service().forget(event.getPlayer().getUniqueId());
    }
}
