/*
 * Adapts H2's trace output to one SLF4J logger named "h2database". isEnabled maps the three
 * supported trace levels to the logger's matching checks. Both write overloads end in the
 * string-module variant, which checks the level, builds the prefixed message and logs it at the
 * matching level with the throwable attached.
 */
package org.h2.message;

import uz.finex.bans.lib.slf4j.Logger;
import uz.finex.bans.lib.slf4j.LoggerFactory;

/**
 * Sends H2 trace output to the "h2database" SLF4J logger. Only ERROR, INFO and DEBUG are mapped, and
 * any other level is never written.
 */
public class TraceWriterAdapter implements TraceWriter {

    /**
     * Optional prefix set through setName; while it is null, messages start with the module alone.
     */
    private String name;

    private final Logger logger = LoggerFactory.getLogger("h2database");

    /** {@inheritDoc} */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled(int level) {
        switch (level) {
        case TraceSystem.ERROR:
            return logger.isErrorEnabled();
        case TraceSystem.INFO:
            return logger.isInfoEnabled();
        case TraceSystem.DEBUG:
            return logger.isDebugEnabled();
        }

        // Any other level is disabled.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void write(int level, int module, String message, Throwable t) {
        // Turns the numeric module into its name by indexing Trace.MODULE_NAMES, so module must be
        // a valid index into that array.
        write(level, Trace.MODULE_NAMES[module], message, t);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int level, String module, String message, Throwable t) {
        if (isEnabled(level)) {
            String newMessage;

            if (name != null) {
                // With name "db", module "jdbc" and message "x", the logged text is "db:jdbc x".
                newMessage = name + ':' + module + ' ' + message;
            }
            else {
                newMessage = module + ' ' + message;
            }

            switch (level) {
            case TraceSystem.ERROR:
                logger.error(newMessage, t);
                break;
            case TraceSystem.INFO:
                logger.info(newMessage, t);
                break;
            case TraceSystem.DEBUG:
                logger.debug(newMessage, t);
                break;
            }
        }
    }
}
