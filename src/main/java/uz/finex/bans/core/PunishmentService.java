package uz.finex.bans.core;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import uz.finex.bans.model.Punishment;

/**
 * The H2 database of players and punishments, and the mutes of the players online.
 */
public class PunishmentService {
    private static final String COLUMNS = "type, uuid, name, ip, reason, actor, since, until, active";
    private static final String ACTIVE = " active AND (until = 0 OR until > ?)";

    private final Connection db;
    private final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();

    PunishmentService(Path dir) throws SQLException {
        // Trace level 4 hands H2's trace to org.h2.message.TraceWriterAdapter.
        db = new org.h2.Driver().connect("jdbc:h2:" + dir.resolve("bans").toAbsolutePath() + ";TRACE_LEVEL_FILE=4", new Properties());
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS players(uuid UUID PRIMARY KEY, name VARCHAR, ip VARCHAR)");
            s.execute("CREATE TABLE IF NOT EXISTS punishments(id BIGINT AUTO_INCREMENT PRIMARY KEY, type VARCHAR, uuid UUID,"
                    + " name VARCHAR, ip VARCHAR, reason VARCHAR, actor VARCHAR, since BIGINT, until BIGINT, active BOOLEAN)");
        }
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement s = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
        return s;
    }

    private synchronized int update(String sql, Object... values) {
        try (PreparedStatement s = prepare(sql, values)) {
            return s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first column of the first row, or null. */
    private synchronized Object value(String sql, Object... values) {
        try (PreparedStatement s = prepare(sql, values); ResultSet r = s.executeQuery()) {
            return r.next() ? r.getObject(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest active, unexpired punishment that matches the condition, or null. */
    private synchronized Punishment find(String where, Object... values) {
        Object[] all = new Object[values.length + 1];
        all[0] = System.currentTimeMillis();
        System.arraycopy(values, 0, all, 1, values.length);
        try (PreparedStatement s = prepare("SELECT " + COLUMNS + " FROM punishments WHERE" + ACTIVE + " AND " + where + " ORDER BY id DESC", all);
                ResultSet r = s.executeQuery()) {
            return r.next() ? new Punishment(r.getString(1), r.getObject(2, UUID.class), r.getString(3), r.getString(4),
                    r.getString(5), r.getString(6), r.getLong(7), r.getLong(8), r.getBoolean(9)) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void seen(UUID uuid, String name, String ip) {
        update("MERGE INTO players KEY(uuid) VALUES(?, ?, ?)", uuid, name, ip);
    }

    public UUID uuid(String name) {
        return (UUID) value("SELECT uuid FROM players WHERE LOWER(name) = LOWER(?)", name);
    }

    public String ip(UUID uuid) {
        return (String) value("SELECT ip FROM players WHERE uuid = ?", uuid);
    }

    public void add(Punishment p) {
        update("INSERT INTO punishments(" + COLUMNS + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                p.type(), p.uuid(), p.name(), p.ip(), p.reason(), p.actor(), p.since(), p.until(), p.active());
    }

    /** Ends the player's active punishments of either type, and says how many there were. */
    public int end(UUID uuid, String type, String other) {
        return update("UPDATE punishments SET active = FALSE WHERE" + ACTIVE + " AND uuid = ? AND type IN (?, ?)",
                System.currentTimeMillis(), uuid, type, other);
    }

    Punishment activeBan(UUID uuid, String ip) {
        return find("(type = ? AND uuid = ? OR type = ? AND ip = ?)", "ban", uuid, "ipban", ip);
    }

    public void loadMute(UUID uuid) {
        Punishment mute = find("type = ? AND uuid = ?", "mute", uuid);
        if (mute != null) mutes.put(uuid, mute);
    }

    Punishment mute(UUID uuid) {
        Punishment mute = mutes.get(uuid);
        return mute == null || mute.expired() ? null : mute;
    }

    public void forget(UUID uuid) {
        mutes.remove(uuid);
    }

    void sweep() {
        update("UPDATE punishments SET active = FALSE WHERE active AND until <> 0 AND until <= ?", System.currentTimeMillis());
        mutes.values().removeIf(Punishment::expired);
    }

    void close() throws SQLException {
        db.close();
    }
}
