/*
 * What the core needs from the proxy it runs on: its log, data folder, bundled files, task
 * scheduling, online players, console and online mode.
 */
package uz.finex.bans.core;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

public interface Platform {
    Log log();

    Path dataDir();

    InputStream resource(String name);

    String version();

    void sync(Runnable task);

    void repeatAsync(Runnable task, long periodMillis);

    Collection<? extends OnlinePlayer> onlinePlayers();

    OnlinePlayer player(UUID uuid);

    OnlinePlayer playerExact(String name);

    Sender console();

    boolean luckPermsInstalled();

    boolean onlineMode();
}
