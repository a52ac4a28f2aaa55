/*
 * A connected Sender with an IP address that can be kicked with a screen.
 */
package uz.finex.bans.core;

import uz.finex.bans.lib.kyori.adventure.text.Component;

public interface OnlinePlayer extends Sender {
    String ip();

    void kick(Component screen);
}
