/*
 * Runs JdbcBaseline.main end to end against PostgreSQL and a local Kafka broker. run builds the
 * JSON config, feeds it through System.in and returns the status JSON that main prints to
 * System.out. read collects record values from a topic under a new consumer group. One test sends
 * every row of a table as a JSON record with operation L, then one row as XML to a topic named in
 * the Kafka properties. The other checks that a SQL failure and a send failure both show in the
 * status.
 */
package com.melletra.kafka.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs the broker on localhost:9092 (kafka/start.sh) and PostgreSQL on 127.0.0.1:5432. */
class JdbcBaselineTest {
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    /**
     * Runs once before all tests and rebuilds the table. Row 1 has an ampersand to check XML
     * escaping, and row 2 has a NULL name and timestamp to check null output.
     */
    @BeforeAll
    static void makeTable() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "root", "");
                Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS baseline_test");
            stmt.execute("CREATE TABLE baseline_test (id INT, name VARCHAR(20), amount NUMERIC(8,2), called TIMESTAMP)");
            stmt.execute("INSERT INTO baseline_test VALUES (1, 'A & B', 12.50, '2026-12-01 10:15:00'), (2, NULL, 7, NULL)");
        }
    }

    static String run(String sql, String topic, String kafkaproperties) throws Exception {
        // The config is joined as text, so sql, topic and kafkaproperties must hold no double
        // quote or backslash. kafkaproperties is one string of key=value entries separated by
        // semicolons.
        String config = "{\"table\":\"BT\",\"group\":\"8badf00d\",\"sourcedriver\":\"org.postgresql.Driver\","
                + "\"sourceurl\":\"" + URL + "\",\"sourceuser\":\"root\",\"sourcepassword\":\"\",\"sql\":\"" + sql
                + "\",\"topic\":\"" + topic + "\",\"kafkaproperties\":\"" + kafkaproperties + "\"}";
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(config.getBytes("UTF-8")));
        System.setOut(new PrintStream(buffer, true));
        try {
            JdbcBaseline.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString();
    }

    static List<String> read(String topic, int count) {
        Properties props = new Properties();
        props.put("bootstrap.servers", "localhost:9092");
        // The group id is the topic, which each test makes unique, so the group starts with no
        // committed offset and earliest reads from the first record.
        props.put("group.id", topic);
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.IntegerDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<Integer, String> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(Collections.singletonList(topic));
            // At most 30 polls of one second each, so a missing record fails the assertion after
            // about 30 seconds instead of hanging.
            for (int i = 0; i < 30 && values.size() < count; i++) {
                for (ConsumerRecord<Integer, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    values.add(record.value());
                }
            }
        }
        return values;
    }

    @Test
    void sendsEveryRowAsJsonThenAsXml() throws Exception {
        String topic = "baseline test " + System.nanoTime();
        // The topic has spaces, and the records are read from the same name with underscores, so
        // JdbcBaseline is expected to replace them.
        String status = run("select * from baseline_test order by id", topic, "bootstrap.servers=localhost:9092");
        assertTrue(status.contains("\"error\":null,\"callstack\":null,\"count\":2,") && status.contains("\"completed\":true"), status);
        // Every column value is expected as a string or null. NUMERIC(8,2) keeps two decimals, so
        // 7 becomes "7.00", the timestamp is written with a T, and seq counts rows from 1.
        assertEquals(List.of(
                "{\"group\":\"8badf00d\",\"txid\":null,\"seq\":1,\"operation\":\"L\",\"beforekey\":null,\"dest\":\"BT\","
                        + "\"row\":{\"id\":\"1\",\"name\":\"A & B\",\"amount\":\"12.50\",\"called\":\"2026-12-01T10:15:00\"}}",
                "{\"group\":\"8badf00d\",\"txid\":null,\"seq\":2,\"operation\":\"L\",\"beforekey\":null,\"dest\":\"BT\","
                        + "\"row\":{\"id\":\"2\",\"name\":null,\"amount\":\"7.00\",\"called\":null}}"),
                read(topic.replace(' ', '_'), 2));

        topic = "baseline-xml-" + System.nanoTime();
        // The topic argument goes unused because the topic= entry in the Kafka properties takes
        // its place, and local.encoding=xml selects XML output.
        status = run("select * from baseline_test where id = 1", "unused", "topic=" + topic + ";bootstrap.servers=localhost:9092;local.encoding=xml");
        assertTrue(status.contains("\"count\":1,") && status.contains("\"completed\":true"), status);
        assertEquals(List.of("<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><group>8badf00d</group>"
                + "<txid></txid><seq>1</seq><operation>L</operation><beforekey></beforekey><afterimage><Dest>BT</Dest>"
                + "<row><id>1</id><name>A &amp; B</name><amount>12.50</amount><called>2026-12-01T10:15:00</called></row>"
                + "</afterimage></changerecord>"), read(topic, 1));
    }

    @Test
    void failuresPrintErrorStatus() throws Exception {
        String status = run("select * from no_such_table", "unused", "bootstrap.servers=localhost:9092");
        assertTrue(status.contains("\"error\":\"org.postgresql.util.PSQLException: SQLSTATE=42P01 Message: "), status);
        assertTrue(status.contains("\"completed\":false"), status);

        // A max.request.size of 100 is smaller than one record, so the producer rejects the send
        // with RecordTooLargeException.
        status = run("select * from baseline_test", "unused", "bootstrap.servers=localhost:9092;max.request.size=100");
        assertTrue(status.contains("RecordTooLargeException") && !status.contains("\"completed\":true"), status);
    }
}
