/*
 * Exposes one core command to BungeeCord. Execution and tab completion both wrap the proxy sender
 * with BungeeSender.of and hand the raw arguments to the same CoreCommand.
 */
package uz.finex.bans.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import uz.finex.bans.cmd.CoreCommand;
import uz.finex.bans.lib.kyori.adventure.platform.bungeecord.BungeeAudiences;

public class CommandBridge extends Command implements TabExecutor {
    private final CoreCommand command;
    private final BungeeAudiences audiences;

    public CommandBridge(
            final String name, final java.util.List<String> aliases, final CoreCommand command, final BungeeAudiences audiences) {
        // With a null permission, BungeeCord performs no permission check of its own for this
        // command; the alias list becomes the varargs array.
        super(name, null, aliases.toArray(new String[0]));
        this.command = command;
        this.audiences = audiences;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        command.run(BungeeSender.of(sender, audiences), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        return command.complete(BungeeSender.of(sender, audiences), args);
    }
}
