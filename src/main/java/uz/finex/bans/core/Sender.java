/*
 * Anyone who can run a command: its UUID, name, permissions, locale and a way to message it.
 */
package uz.finex.bans.core;

import java.util.UUID;

import uz.finex.bans.lib.kyori.adventure.text.Component;

public interface Sender {
    UUID uuid();

    String name();

    boolean hasPermission(String node);

    void send(Component message);

    String locale();
}
