package org.h2.message;

import uz.finex.bans.lib.slf4j.Logger;
import uz.finex.bans.lib.slf4j.LoggerFactory;

/**
 * Sends H2 trace output to the "h2database" SLF4J logger. Only levels 1 to 3 are mapped, and any
 * other level is never written.
 */
public class TraceWriterAdapter implements TraceWriter {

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
        // 1 = error, 2 = info, 3 = debug
        switch (level) {
        case 1:
            return logger.isErrorEnabled();
        case 2:
            return logger.isInfoEnabled();
        case 3:
            return logger.isDebugEnabled();
        }

        // Any level other than 1, 2 or 3 counts as disabled.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void write(int level, int module, String message, Throwable t) {
        // The module number indexes Trace.MODULE_NAMES directly, so a value outside the array
        // throws ArrayIndexOutOfBoundsException.
        write(level, Trace.MODULE_NAMES[module], message, t);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int level, String module, String message, Throwable t) {
        if (isEnabled(level)) {
            String newMessage;

            // With a name set, the text reads "name:module message". Without one it reads "module
            // message".
            if (name != null) {
                newMessage = name + ':' + module + ' ' + message;
            }
            else {
                newMessage = module + ' ' + message;
            }

            switch (level) {
            case 1:
                logger.error(newMessage, t);
                break;
            case 2:
                logger.info(newMessage, t);
                break;
            case 3:
                logger.debug(newMessage, t);
                break;
            }
        }
    }
}
