/*
 * Checks that opening an H2 database with trace level 4 sends H2's trace to the java.util.logging
 * logger named h2database. The filter records each message and returns false, so nothing is
 * printed. The test passes if any message starts with "test:database ".
 */
package org.h2.message;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

public class TraceWriterAdapterTest {
    @Test
    public void tracesToTheH2databaseLogger() throws Exception {
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger("h2database");
        logger.setFilter(record -> !messages.add(record.getMessage()));
        DriverManager.getConnection("jdbc:h2:" + Files.createTempDirectory("h2") + "/test;TRACE_LEVEL_FILE=4").close();
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("test:database ")));
    }
}
