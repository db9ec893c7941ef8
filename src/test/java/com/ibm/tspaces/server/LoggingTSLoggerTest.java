/*
 * Points TSLogger's default trace and message file handlers at a temporary folder, logs text, an
 * exception and a message, and checks which file each record reached. The shared logger is reset
 * in finally, with levels back to 0 and handlers removed, before the files are read.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TSLogger routes trace and message records by their type masks to its
 * file handlers.
 */
class LoggingTSLoggerTest {

    @TempDir
    Path dir;

    @Test
    void traceAndMessageReachTheirFiles() throws Exception {
        TSLogger log = TSLogger.getLogger();
        File trace = dir.resolve("trace.log").toFile();
        File msg = dir.resolve("msg.log").toFile();
        try {
            // With level 1 on both masks, only the first text record reaches the trace file, as
            // the asserts below show.
            log.setTraceLevel(TSLogger._TRACE_MASK, 1);
            log.setTraceLevel(TSLogger._MSG_MASK, 1);
            log.addDefaultTraceFileHandler(trace.getPath());
            log.addDefaultMsgFileHandler(msg.getPath());

            log.text(286720L, "test.Cls", "meth", "level one text");       // low trace
            log.text(532484L, "test.Cls", "meth", "level two text");       // medium trace: filtered out
            log.exception(12800L, "test.Cls", "meth", new IllegalStateException("boom"));
            // The message key selects the message text, and the argument "frob" is placed in it.
            // It appears in the message file and not in the trace file.
            log.message(53248L, "test.Cls", "meth", "TS_MISC0026W", "frob");
        } finally {
            log.setTraceLevel(TSLogger._TRACE_MASK, 0);
            log.setTraceLevel(TSLogger._MSG_MASK, 0);
            log.removeDefaultTraceFileHandler();
            log.removeDefaultMsgFileHandler();
        }
        String t = Files.readString(trace.toPath());
        String m = Files.readString(msg.toPath());
        assertTrue(t.contains("|test.Cls.meth level one text"), t);
        assertTrue(t.contains("Exception: java.lang.IllegalStateException: boom"), t);
        assertFalse(t.contains("level two text"), t);
        assertFalse(t.contains("frob"), t);
        // Adding the message handler writes a start line naming its own file.
        assertTrue(m.contains("TS_MISC0009I: Message file started: " + msg.getPath()), m);
        assertTrue(m.contains("TS_MISC0026W: Unknown console command: frob"), m);
        assertFalse(m.contains("level one text"), m);
    }
}
