/*
 * Starts the plugin on BungeeCord and acts as the Platform the core calls back into. onEnable
 * creates the audiences and builds and enables BansCore. Only if that succeeds does it register
 * the listeners, one CommandBridge per core command with its aliases, and a single lateInit call
 * one second later. The remaining methods forward to the proxy for logging, the data folder,
 * resources, scheduling and player lookups, wrapping players through BungeeSender.of. onDisable
 * shuts down the core and audiences if they were created.
 */
package uz.finex.bans.bungee;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import uz.finex.bans.cmd.CoreCommand;
import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.Log;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Platform;
import uz.finex.bans.core.Sender;
import uz.finex.bans.lib.kyori.adventure.platform.bungeecord.BungeeAudiences;

public class FinExBansBungee extends Plugin implements Platform {
    private BansCore core;
    private BungeeAudiences audiences;

    /**
     * Routes core log output to the plugin's java.util.logging logger, mapping error to SEVERE.
     */
    private final Log log = new Log() {
        @Override
        protected void info(String m) {
            getLogger().info(m);
        }

        @Override
        protected void warn(String m) {
            getLogger().warning(m);
        }

        @Override
        protected void error(String m) {
            getLogger().log(Level.SEVERE, m);
        }
    };

    @Override
    public void onEnable() {
        audiences = BungeeAudiences.create(this);
        core = new BansCore(this);
        try {
            core.enable();
        } catch (Exception e) {
            // On failure the core is set to null, so onDisable skips its shutdown and no listeners
            // or commands are registered; the audiences stay open until onDisable closes them.
            log.error("Could not start - config or database error: {}", e.toString());
            core = null;
            return;
        }
        getProxy().getPluginManager().registerListener(this, new Listeners(core, audiences));

        Map<String, java.util.List<String>> aliases = BansCore.aliases();
        for (Map.Entry<String, CoreCommand> e : core.commands().entrySet()) {
            // A command without an entry in the alias map gets an empty alias list.
            getProxy().getPluginManager().registerCommand(this, new CommandBridge(e.getKey(), aliases.getOrDefault(e.getKey(), java.util.List.of()), e.getValue(), audiences));
        }

        // Runs lateInit once on the proxy scheduler, one second after enabling.
        getProxy().getScheduler().schedule(this, core::lateInit, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onDisable() {
        if (core != null) core.shutdown();
        if (audiences != null) audiences.close();
    }

    @Override
    public Log log() {
        return log;
    }

    @Override
    public java.nio.file.Path dataDir() {
        return getDataFolder().toPath();
    }

    @Override
    public InputStream resource(String name) {
        return getResourceAsStream(name);
    }

    @Override
    public String version() {
        return getDescription().getVersion();
    }

    @Override
    public void sync(Runnable task) {
        // Runs the task immediately on the caller's thread instead of scheduling it.
        task.run();
    }

    @Override
    public void repeatAsync(Runnable task, long periodMillis) {
        // The first run and each repeat are periodMillis apart, so a period of 60000 first fires
        // after one minute.
        getProxy().getScheduler().schedule(this, task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public java.util.Collection<? extends OnlinePlayer> onlinePlayers() {
        java.util.List<OnlinePlayer> out = new java.util.ArrayList<>();
        // Builds a new list of wrappers on each call, so later joins or quits do not change it.
        for (ProxiedPlayer p : getProxy().getPlayers()) out.add(BungeeSender.of(p, audiences));
        return out;
    }

    @Override
    public OnlinePlayer player(java.util.UUID uuid) {
        // A null uuid returns null without asking the proxy.
        ProxiedPlayer p = uuid == null ? null : getProxy().getPlayer(uuid);
        return p == null ? null : BungeeSender.of(p, audiences);
    }

    @Override
    public OnlinePlayer playerExact(String name) {
        ProxiedPlayer p = getProxy().getPlayer(name);
        return p == null ? null : BungeeSender.of(p, audiences);
    }

    @Override
    public Sender console() {
        return BungeeSender.of(ProxyServer.getInstance().getConsole(), audiences);
    }

    @Override
    public boolean luckPermsInstalled() {
        // Detects LuckPerms only by a loaded plugin with that exact name.
        return getProxy().getPluginManager().getPlugin("LuckPerms") != null;
    }

    @Override
    public boolean onlineMode() {
        return getProxy().getConfig().isOnlineMode();
    }
}
