/*
 * Gives platforms {}-placeholder logging on top of three abstract one-string methods.
 */
package uz.finex.bans.core;

/**
 * The platform's log; each argument fills the next {} of the format.
 */
public abstract class Log {
    protected abstract void info(String message);

    protected abstract void warn(String message);

    protected abstract void error(String message);

    public void info(String format, Object... args) {
        info(format(format, args));
    }

    public void warn(String format, Object... args) {
        warn(format(format, args));
    }

    public void error(String format, Object... args) {
        error(format(format, args));
    }

    private static String format(String format, Object[] args) {
        // % is doubled first so literal percent signs survive String.format: ("{} at 50%", x)
        // gives "x at 50%".
        return String.format(format.replace("%", "%%").replace("{}", "%s"), args);
    }
}
