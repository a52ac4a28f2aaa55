/*
 * Ties the plug-in together: enable copies the bundled config.properties into the data folder if
 * none is there, loads it, opens the PunishmentService and builds the Enforcer and one
 * PunishCommand per command name. lateInit then starts the periodic sweep and logs hints, and
 * shutdown closes the database, so both need enable to have run first. message turns a setting
 * into chat text, falling back from a locale-specific key to the plain one and filling
 * placeholders.
 */
package uz.finex.bans.core;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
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
 * The plug-in's core: settings, messages, database, checks and commands.
 */
public class BansCore {
    private final Platform platform;
    private final Properties settings = new Properties();
    private final Map<String, CoreCommand> commands = new LinkedHashMap<>();
    private PunishmentService service;
    private Enforcer enforcer;

    public BansCore(Platform platform) {
        this.platform = platform;
    }

    public void enable() throws Exception {
        Path file = platform.dataDir().resolve("config.properties");
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            try (InputStream in = platform.resource("config.properties")) {
                Files.copy(in, file);
            }
        }
        try (Reader in = Files.newBufferedReader(file)) {
            settings.load(in);
        }
        service = new PunishmentService(platform.dataDir());
        // The setting is split on commas without trimming, so a space after a comma becomes part
        // of the next command name and that name will not match.
        enforcer = new Enforcer(this, List.of(setting("muted-commands").split(",")));
        // The map keeps this order; each name is also the permission suffix and notify key its
        // command uses.
        for (String name : List.of("ban", "ipban", "mute", "kick", "unban", "unmute")) {
            commands.put(name, new PunishCommand(this, name));
        }
        platform.log().info("FinExBans {} enabled", platform.version());
    }

    public static Map<String, List<String>> aliases() {
        return Map.of("ban", List.of("tempban"), "mute", List.of("tempmute"), "ipban", List.of("banip"));
    }

    public void lateInit() {
        // sweep-seconds is in seconds; 60 gives a period of 60000 ms.
        platform.repeatAsync(service::sweep, Long.parseLong(setting("sweep-seconds")) * 1000);
        if (!platform.onlineMode()) platform.log().warn("Offline mode: unseen names get offline-mode UUIDs");
        platform.log().info("Give the finexbans permissions {}", platform.luckPermsInstalled() ? "with LuckPerms" : "in the proxy's config.yml");
    }

    public void shutdown() {
        service.close();
    }

    public String setting(String key) {
        return settings.getProperty(key);
    }

    /** The message, in the language if it has one, with p's and vars' (name, value...) placeholders. */
    public Component message(String locale, String key, Punishment p, String... vars) {
        // For locale de and key usage, de.usage is used if set, else usage.
        String text = settings.getProperty(locale + "." + key, setting(key));
        if (p != null) {
            // A new formatter on each call, so no SimpleDateFormat is shared between threads; an
            // until of 0 shows the permanent setting instead of a date.
            String until = p.until() == 0 ? setting("permanent") : new SimpleDateFormat(setting("date-format")).format(p.until());
            text = text.replace("{player}", p.name()).replace("{reason}", p.reason()).replace("{actor}", p.actor()).replace("{until}", until);
        }
        // vars come in name, value pairs: ("command", "ban") replaces {command} with ban. The
        // Punishment placeholders are filled before these.
        for (int i = 0; i < vars.length; i += 2) {
            text = text.replace("{" + vars[i] + "}", vars[i + 1]);
        }
        // & colour codes in the text become formatting, so &c gives red.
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
