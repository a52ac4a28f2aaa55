package uz.finex.bans.model;

import java.util.UUID;

/**
 * type is the command that gave it; until is 0 when it never ends.
 */
public record Punishment(
        String type, UUID uuid, String name, String ip, String reason, String actor, long since, long until, boolean active) {

    public boolean expired() {
        return until != 0 && until <= System.currentTimeMillis();
    }
}
