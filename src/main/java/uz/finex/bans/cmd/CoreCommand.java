/*
 * A command the core runs for a sender and tab-completes for it.
 */
package uz.finex.bans.cmd;

import java.util.List;

import uz.finex.bans.core.Sender;

public interface CoreCommand {
    void run(Sender sender, String[] args);

    List<String> complete(Sender sender, String[] args);
}
