/*
 * Checks that ConfigParser falls back to an interval of 30000 when the JSON has none, and that a
 * later readConfig on the same instance takes a given interval. It also checks that main, reading
 * invalid JSON from System.in, reports a JsonParseException on System.err.
 */
package com.melletra.kafka.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ConfigParserTest {

    @Test
    void intervalDefaultsTo30000() throws Exception {
        ConfigParser config = new ConfigParser();
        config.readConfig(new ByteArrayInputStream("{\"sql\":\"select 1\"}".getBytes("UTF-8")));
        assertEquals(30000L, config.getInterval());

        config.readConfig(new ByteArrayInputStream("{\"interval\":5000}".getBytes("UTF-8")));
        assertEquals(5000L, config.getInterval());
    }

    @Test
    void mainPrintsTheParseErrorOfBadJson() throws Exception {
        InputStream in = System.in;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The missing value after "sql": makes this input invalid JSON.
        System.setIn(new ByteArrayInputStream("{\"sql\": }".getBytes("UTF-8")));
        System.setErr(new PrintStream(buffer, true));
        try {
            ConfigParser.main(new String[0]);
        } finally {
            // Restored in finally, so a failing main does not leave later tests with the swapped
            // streams.
            System.setIn(in);
            System.setErr(err);
        }
        assertTrue(buffer.toString().contains("JsonParseException"), buffer.toString());
    }
}
