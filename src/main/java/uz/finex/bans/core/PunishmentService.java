/*
 * Keeps players and punishments in an H2 file database named bans in the data folder, creating
 * both tables on first start. Every statement goes through run, which binds values in order and
 * returns the first row or an update count. find builds on run to fetch the newest punishment in
 * force. Mutes of online players are also cached in a map: loadMute fills it, mute reads it, and
 * forget and sweep clear it.
 */
package uz.finex.bans.core;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import uz.finex.bans.model.Punishment;

/**
 * The H2 database of players and punishments, and the mutes of players online.
 */
public class PunishmentService {
    /**
     * Binds now as the first parameter and ends with AND, so callers append their own condition;
     * until 0 means permanent.
     */
    private static final String IN_FORCE = " WHERE active AND (until = 0 OR until > ?) AND ";

    private final java.sql.Connection db;
    private final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();

    PunishmentService(Path dir) throws SQLException {
        // Trace level 4 hands H2's trace to TraceWriterAdapter.
        db = org.h2.Driver.load().connect("jdbc:h2:" + dir.toAbsolutePath().resolve("bans") + ";TRACE_LEVEL_FILE=4", null);
        run("CREATE TABLE IF NOT EXISTS players(uuid UUID PRIMARY KEY, name VARCHAR, ip VARCHAR);"
                + "CREATE TABLE IF NOT EXISTS punishments(id IDENTITY, type VARCHAR, uuid UUID, name VARCHAR, ip VARCHAR,"
                + " reason VARCHAR, actor VARCHAR, since BIGINT, until BIGINT, active BOOLEAN)");
    }

    /** A query's first row (nulls if none), or the update count. */
    private synchronized Object[] run(String sql, Object... values) {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
            if (!s.execute()) return new Object[] {s.getUpdateCount()};
            ResultSet r = s.getResultSet();
            // With no row the array stays all nulls, which callers test through its first element.
            Object[] row = new Object[r.getMetaData().getColumnCount()];
            if (r.next()) for (int i = 0; i < row.length; i++) row[i] = r.getObject(i + 1);
            return row;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest punishment in force that matches; the first value is now. */
    private Punishment find(String where, Object... values) {
        // Only the first row is read, so ORDER BY id DESC yields the newest match.
        Object[] r = run("SELECT type, uuid, name, ip, reason, actor, since, until, active FROM punishments" + IN_FORCE + where + " ORDER BY id DESC", values);
        return r[0] == null ? null : new Punishment((String) r[0], (UUID) r[1], (String) r[2], (String) r[3],
                (String) r[4], (String) r[5], (Long) r[6], (Long) r[7], (Boolean) r[8]);
    }

    void seen(UUID uuid, String name, String ip) {
        // Inserts the player or replaces the name and IP stored for that UUID.
        run("MERGE INTO players KEY(uuid) VALUES(?, ?, ?)", uuid, name, ip);
    }

    public UUID uuid(String name) {
        // Names compare case-insensitively; the result is null when the name was never seen.
        return (UUID) run("SELECT uuid FROM players WHERE LOWER(name) = LOWER(?)", name)[0];
    }

    public String ip(UUID uuid) {
        return (String) run("SELECT ip FROM players WHERE uuid = ?", uuid)[0];
    }

    public void add(Punishment p) {
        run("INSERT INTO punishments(type, uuid, name, ip, reason, actor, since, until, active) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                p.type(), p.uuid(), p.name(), p.ip(), p.reason(), p.actor(), p.since(), p.until(), p.active());
    }

    public boolean end(UUID uuid, String type, String other) {
        // Binds now, uuid and the two types; true if at least one row was deactivated.
        return (int) run("UPDATE punishments SET active = FALSE" + IN_FORCE + "uuid = ? AND type IN (?, ?)",
                System.currentTimeMillis(), uuid, type, other)[0] > 0;
    }

    Punishment activeBan(UUID uuid, String ip) {
        // The parentheses keep the OR inside IN_FORCE's AND. A null ip matches no ip ban, since =
        // NULL is never true in SQL.
        return find("(type = ? AND uuid = ? OR type = ? AND ip = ?)", System.currentTimeMillis(), "ban", uuid, "ipban", ip);
    }

    public void loadMute(UUID uuid) {
        Punishment mute = find("type = ? AND uuid = ?", System.currentTimeMillis(), "mute", uuid);
        // No match leaves any earlier cached entry in place.
        if (mute != null) mutes.put(uuid, mute);
    }

    Punishment mute(UUID uuid) {
        Punishment mute = mutes.get(uuid);
        // An expired mute counts as none here but stays cached until sweep.
        return mute == null || mute.expired() ? null : mute;
    }

    public void forget(UUID uuid) {
        mutes.remove(uuid);
    }

    void sweep() {
        // Deactivates timed punishments whose end has passed, then drops expired mutes from the
        // cache.
        run("UPDATE punishments SET active = FALSE WHERE active AND until <> 0 AND until <= ?", System.currentTimeMillis());
        mutes.values().removeIf(Punishment::expired);
    }

    void close() {
        try {
            db.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
