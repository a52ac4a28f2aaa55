// A stand-in for the BungeeCord proxy, which no registry serves: it loads a folder's plug-ins, then
// plays standard input's lines (see the README).

import java.io.*;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import org.objectweb.asm.*;

import static org.objectweb.asm.Opcodes.*;

public abstract class Host extends ProxyServer {
    static final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    static final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
    static final CommandSender console = fake(CommandSender.class, "CONSOLE", null, null);
    static PluginManager plugins;
    static File folder;

    public static void main(String[] args) throws Exception {
        // A subclass that makes Host concrete.
        ClassWriter server = new ClassWriter(0);
        server.visit(V17, ACC_PUBLIC, "Server", null, "Host", null);
        MethodVisitor init = server.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, "Host", "<init>", "()V", false);
        init.visitInsn(RETURN);
        init.visitMaxs(1, 1);
        ProxyServer.setInstance((Host) MethodHandles.lookup().defineClass(server.toByteArray()).getConstructor().newInstance());
        plugins = new PluginManager(getInstance());
        plugins.detectPlugins(folder = new File(args[0]));
        plugins.loadPlugins();
        plugins.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" +", 3);
            ProxiedPlayer p = players.get(w.length > 1 ? w[1] : "");
            if (w[0].startsWith("/")) {
                plugins.dispatchCommand(console, line.trim().substring(1));
            } else if (w[0].equals("join")) {
                String[] more = (w.length > 2 ? w[2] : "127.0.0.1").split(" ");
                join(fake(ProxiedPlayer.class, w[1], more[0], Set.of(Arrays.copyOfRange(more, 1, more.length))));
            } else if (w[0].equals("chat")) {
                ChatEvent chat = plugins.callEvent(new ChatEvent(p, null, w[2]));
                if (!chat.isCancelled() && !(chat.isProxyCommand() && plugins.dispatchCommand(p, w[2].substring(1)))) {
                    print("<" + w[1] + "> " + w[2]);
                }
            } else if (w[0].equals("quit")) {
                quit(p);
            } else if (w[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(w[1]));
            }
        }
        for (Plugin plugin : plugins.getPlugins()) plugin.onDisable();
        System.exit(0);
    }

    static void join(ProxiedPlayer p) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        LoginEvent login = plugins.callEvent(new LoginEvent(p.getPendingConnection(), (e, error) -> done.countDown()));
        done.await();
        if (login.isCancelled()) {
            print("[" + p.getName() + " kicked] " + login.getReason().toPlainText());
            return;
        }
        players.put(p.getName(), p);
        plugins.callEvent(new PostLoginEvent(p, null, (e, error) -> { }));
        plugins.callEvent(new ServerConnectedEvent(p, null));
    }

    static void quit(ProxiedPlayer p) {
        players.remove(p.getName());
        plugins.callEvent(new PlayerDisconnectEvent(p));
    }

    static Object print(String line) {
        System.out.println(ChatColor.stripColor(line));
        return null;
    }

    /** The console, a player or its connection, the config or the scheduler (null permissions: all). */
    static <T> T fake(Class<T> type, String name, String ip, Set<String> permissions) {
        return (T) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> switch (m.getName()) {
            case "getName" -> name;
            // Every fake's UUID is the offline-mode one derived from its name, whereas BungeeCord
            // in online mode gives players their account UUID.
            case "getUniqueId" -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes("UTF-8"));
            case "getSocketAddress" -> new InetSocketAddress(ip, 25565);
            // A null set grants every permission; BungeeCord takes permissions from the groups in
            // its config.
            case "hasPermission" -> permissions == null || permissions.contains(a[0]);
            case "getPendingConnection" -> fake(PendingConnection.class, name, ip, permissions);
            case "sendMessage" -> print("[" + name + "] " + BaseComponent.toPlainText((BaseComponent[]) a[a.length - 1]));
            case "disconnect" -> {
                print("[" + name + " kicked] " + ((BaseComponent) a[0]).toPlainText());
                quit((ProxiedPlayer) self);
                yield null;
            }
            case "runAsync", "schedule" -> {
                Runnable task = (Runnable) a[1];
                if (a.length == 2) pool.execute(task);
                else if (a.length == 4) pool.schedule(task, (long) a[2], (TimeUnit) a[3]);
                else pool.scheduleAtFixedRate(task, (long) a[2], (long) a[3], (TimeUnit) a[4]);
                // Returns null where BungeeCord's TaskScheduler returns a ScheduledTask.
                yield null;
            }
            case "equals" -> self == a[0];
            case "hashCode" -> System.identityHashCode(self);
            // Other methods return null, zero or false, so for instance getConfig().isOnlineMode()
            // is false here even where a real proxy is configured for online mode.
            default -> MethodHandles.zero(m.getReturnType()).invoke();
        });
    }

    // Only what PluginManager and the plug-in call.
    public Logger getLogger() { return Logger.getLogger("Host"); }
    public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
    /**
     * Matches the name exactly, while BungeeCord ignores case.
     */
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    public ProxiedPlayer getPlayer(UUID uuid) { return getPlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null); }
    public PluginManager getPluginManager() { return plugins; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return folder; }
    public TaskScheduler getScheduler() { return fake(TaskScheduler.class, null, null, null); }
    public Collection<String> getDisabledCommands() { return List.of(); }
    public ProxyConfig getConfig() { return fake(ProxyConfig.class, null, null, null); }
}
