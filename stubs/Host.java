// A stand-in for the BungeeCord proxy, which the registry does not serve: no network, no servers.
// It loads the plug-in jars of a folder with bungeecord-api's own PluginManager, then replays the
// lines of standard input as console commands and player events, and prints what each player and
// the console receive (see the README). Logs go to standard error.

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class Host extends ProxyServer {
    static final Map<String, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    static final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
    static final Logger log = Logger.getLogger("Host");
    static final CommandSender console = fake(CommandSender.class, "CONSOLE", null, null);
    static File folder;
    final PluginManager plugins = new PluginManager(this);

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        ProxyServer.setInstance(host);
        folder = new File(args[0]);
        host.plugins.detectPlugins(folder);
        host.plugins.loadPlugins();
        host.plugins.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" +", 3);
            ProxiedPlayer p = w.length > 1 ? players.get(w[1]) : null;
            if (w[0].startsWith("/")) {
                host.plugins.dispatchCommand(console, line.trim().substring(1));
            } else if (w[0].equals("join")) {
                String[] more = w.length > 2 ? w[2].split(" ") : new String[] {"127.0.0.1"};
                host.join(fake(ProxiedPlayer.class, w[1], more[0], Set.of(Arrays.copyOfRange(more, 1, more.length))));
            } else if (w[0].equals("chat")) {
                ChatEvent chat = host.plugins.callEvent(new ChatEvent(p, null, w[2]));
                if (!chat.isCancelled() && !(chat.isProxyCommand() && host.plugins.dispatchCommand(p, w[2].substring(1)))) {
                    print("<" + w[1] + "> " + w[2]);
                }
            } else if (w[0].equals("quit")) {
                quit(p);
            } else if (w[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(w[1]));
            }
        }
        for (Plugin plugin : host.plugins.getPlugins()) plugin.onDisable();
        System.exit(0);
    }

    /** Logs the player in, waiting for the plug-ins' intents, as the proxy does. */
    void join(ProxiedPlayer p) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        LoginEvent login = plugins.callEvent(new LoginEvent(p.getPendingConnection(), (e, error) -> done.countDown()));
        done.await();
        if (login.isCancelled()) {
            print("[" + p.getName() + " kicked] " + plain(login.getReason()));
            return;
        }
        players.put(p.getName(), p);
        plugins.callEvent(new PostLoginEvent(p, null, (e, error) -> { }));
        plugins.callEvent(new ServerConnectedEvent(p, null));
    }

    static void quit(ProxiedPlayer p) {
        players.remove(p.getName());
        getInstance().getPluginManager().callEvent(new PlayerDisconnectEvent(p));
    }

    static void print(String line) {
        System.out.println(ChatColor.stripColor(line));
    }

    static String plain(Object text) {
        return text instanceof BaseComponent[] a ? BaseComponent.toPlainText(a) : text instanceof BaseComponent c ? c.toPlainText() : String.valueOf(text);
    }

    static Runnable logged(Object task) {
        return () -> {
            try {
                ((Runnable) task).run();
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Task failed", t);
            }
        };
    }

    /**
     * The console, a player, a pending connection, the config or the scheduler, answering by method
     * name. A null permission set means every permission.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, String name, String ip, Set<String> permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return (T) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> switch (m.getName()) {
            case "getName", "toString" -> name;
            case "getUniqueId" -> uuid;
            case "getSocketAddress", "getAddress" -> new InetSocketAddress(ip, 25565);
            case "hasPermission" -> permissions == null || permissions.contains(a[0]);
            case "getPendingConnection" -> fake(PendingConnection.class, name, ip, permissions);
            case "isConnected" -> players.containsValue(self);
            case "sendMessage" -> {
                print("[" + name + "] " + plain(a[a.length - 1]));
                yield null;
            }
            case "disconnect" -> {
                print("[" + name + " kicked] " + plain(a[0]));
                quit((ProxiedPlayer) self);
                yield null;
            }
            case "runAsync" -> {
                pool.execute(logged(a[1]));
                yield null;
            }
            case "schedule" -> {
                if (a.length == 4) pool.schedule(logged(a[1]), (long) a[2], (TimeUnit) a[3]);
                else pool.scheduleAtFixedRate(logged(a[1]), (long) a[2], (long) a[3], (TimeUnit) a[4]);
                yield null;
            }
            case "equals" -> self == a[0];
            case "hashCode" -> System.identityHashCode(self);
            default -> MethodHandles.zero(m.getReturnType()).invoke();
        });
    }

    public String getName() { return "Host"; }
    public String getVersion() { return "stand-in"; }
    public String getTranslation(String name, Object... args) { return name; }
    public Logger getLogger() { return log; }
    public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    public ProxiedPlayer getPlayer(UUID uuid) { return getPlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null); }
    public Map<String, ServerInfo> getServers() { return Map.of(); }
    public ServerInfo getServerInfo(String name) { return null; }
    public PluginManager getPluginManager() { return plugins; }
    public ConfigurationAdapter getConfigurationAdapter() { return null; }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    public ReconnectHandler getReconnectHandler() { return null; }
    public void setReconnectHandler(ReconnectHandler handler) { }
    public void stop() { }
    public void stop(String reason) { }
    public void registerChannel(String channel) { }
    public void unregisterChannel(String channel) { }
    public Collection<String> getChannels() { return List.of(); }
    public String getGameVersion() { return "1.21"; }
    public int getProtocolVersion() { return 0; }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return folder; }
    public TaskScheduler getScheduler() { return fake(TaskScheduler.class, null, null, null); }
    public int getOnlineCount() { return players.size(); }
    public void broadcast(String message) { }
    public void broadcast(BaseComponent... message) { }
    public void broadcast(BaseComponent message) { }
    public Collection<String> getDisabledCommands() { return List.of(); }
    public ProxyConfig getConfig() { return fake(ProxyConfig.class, null, null, null); }
    public Collection<ProxiedPlayer> matchPlayer(String name) { return List.of(); }
    public Title createTitle() { return null; }
    public Unsafe unsafe() { return null; }
}
