package uz.finex.bans.core;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import uz.finex.bans.cmd.CoreCommand;
import uz.finex.bans.cmd.PunishCommand;
import uz.finex.bans.lib.kyori.adventure.text.Component;
import uz.finex.bans.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import uz.finex.bans.model.Punishment;

/**
 * The plug-in's core: settings and messages, the database, the checks and the commands.
 */
public class BansCore {
    private static final String SETTINGS = "config.properties";

    private final Platform platform;
    private final Properties settings = new Properties();
    private final Map<String, CoreCommand> commands = new LinkedHashMap<>();
    private PunishmentService service;
    private Enforcer enforcer;

    public BansCore(Platform platform) {
        this.platform = platform;
    }

    public void enable() throws Exception {
        Path file = platform.dataDir().resolve(SETTINGS);
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            try (InputStream in = platform.resource(SETTINGS)) {
                Files.copy(in, file);
            }
        }
        try (Reader in = Files.newBufferedReader(file)) {
            settings.load(in);
        }
        service = new PunishmentService(platform.dataDir());
        enforcer = new Enforcer(this, List.of(setting("muted-commands").split(",")));
        for (String name : List.of("ban", "ipban", "mute", "kick", "unban", "unmute")) {
            commands.put(name, new PunishCommand(this, name));
        }
        platform.log().info("FinExBans {} enabled", platform.version());
    }

    public static Map<String, List<String>> aliases() {
        return Map.of("ban", List.of("tempban"), "mute", List.of("tempmute"), "ipban", List.of("banip"));
    }

    public void lateInit() {
        platform.repeatAsync(service::sweep, Long.parseLong(setting("sweep-seconds")) * 1000);
        if (!platform.onlineMode()) {
            platform.log().warn("The proxy is in offline mode: names never seen are punished under their offline-mode UUID");
        }
        platform.log().info(platform.luckPermsInstalled()
                ? "LuckPerms is installed and can hold the finexbans permissions"
                : "LuckPerms is not installed: give the finexbans permissions in the proxy's config");
    }

    public void shutdown() {
        try {
            service.close();
        } catch (Exception e) {
            platform.log().error("Could not close the database: {}", e.toString());
        }
    }

    public String setting(String key) {
        return settings.getProperty(key);
    }

    /**
     * The message under key, in the language if it has one, with the punishment's placeholders
     * and then each name-value pair of vars filled in.
     */
    public Component message(String locale, String key, Punishment p, String... vars) {
        String text = settings.getProperty(locale + "." + key, setting(key));
        if (p != null) {
            String until = p.until() == 0 ? setting("permanent") : new SimpleDateFormat(setting("date-format")).format(new Date(p.until()));
            text = text.replace("{player}", p.name()).replace("{reason}", p.reason()).replace("{actor}", p.actor()).replace("{until}", until);
        }
        for (int i = 0; i < vars.length; i += 2) {
            text = text.replace("{" + vars[i] + "}", vars[i + 1]);
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    public Map<String, CoreCommand> commands() {
        return commands;
    }

    public Enforcer enforcer() {
        return enforcer;
    }

    public PunishmentService service() {
        return service;
    }

    public Platform platform() {
        return platform;
    }
}
