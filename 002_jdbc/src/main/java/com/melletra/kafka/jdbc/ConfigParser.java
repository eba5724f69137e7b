/*
 * Loads a flat JSON object from a stream into string settings for a source database, a control
 * database, a Kafka topic and producer properties, plus an interval in milliseconds. readConfig
 * must run before the getters are useful. Until then every string getter returns null and
 * getInterval returns 30000. Each call to readConfig assigns every field again, so a second call
 * fully replaces the first.
 */
package com.melletra.kafka.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class ConfigParser {

    private String sql;
    private String group;
    private String table;
    private String sourceurl;
    private String sourcedriver;
    private String sourceuser;
    private String sourcepassword;
    private String controlurl;
    private String controldriver;
    private String controluser;
    private String controlpassword;
    private String topic;
    private String kafkaproperties;
    /**
     * The 30000 ms default lasts only until readConfig runs, because readConfig assigns this field
     * on every call.
     */
    private long interval= 30000L;

    public ConfigParser () {
    }

    public void readConfig (InputStream in) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // readTree reads the whole stream, and malformed JSON reaches the caller as an
        // IOException.
        JsonNode rootNode = objectMapper.readTree(in);
        JsonNode node;
        // A key missing from the JSON gives a missing node whose textValue is null, and so does a
        // non-text value such as a number. Each string field therefore ends up null unless its key
        // holds a JSON string.
        node = rootNode.path("sql");
        if (node != null) {
            sql = node.textValue();
        }
        node = rootNode.path("group");
        if (node != null) {
            group = node.textValue();
        }
        node = rootNode.path("table");
        if (node != null) {
            table = node.textValue();
        }
        node = rootNode.path("sourceurl");
        if (node != null) {
            sourceurl = node.textValue();
        }
        node = rootNode.path("sourcedriver");
        if (node != null) {
            sourcedriver = node.textValue();
        }
        node = rootNode.path("sourceuser");
        if (node != null) {
            sourceuser = node.textValue();
        }
        node = rootNode.path("sourcepassword");
        if (node != null) {
            sourcepassword = node.textValue();
        }
        node = rootNode.path("controlurl");
        if (node != null) {
            controlurl = node.textValue();
        }
        node = rootNode.path("controldriver");
        if (node != null) {
            controldriver = node.textValue();
        }
        node = rootNode.path("controluser");
        if (node != null) {
            controluser = node.textValue();
        }
        node = rootNode.path("controlpassword");
        if (node != null) {
            controlpassword = node.textValue();
        }
        node = rootNode.path("kafkaproperties");
        if (node != null) {
            kafkaproperties = node.textValue();
        }
        node = rootNode.path("topic");
        if (node != null) {
            topic = node.textValue();
        }
        // longValue of a missing or non-numeric node is 0, so an absent interval stores 0 here.
        // Example: "interval":5000 stores 5000, while no key (or "5000" as text) stores 0, which
        // getInterval reads as 30000.
        node = rootNode.path("interval");
        if (node != null) {
            interval = node.longValue();
        }
    }

    public String getSql() {
        return sql;
    }

    public String getGroup() {
        return group;
    }

    public String getTable() {
        return table;
    }

    public String getSourceurl() {
        return sourceurl;
    }

    public String getSourcedriver() {
        return sourcedriver;
    }

    public String getSourceuser() {
        return sourceuser;
    }

    public String getSourcepassword() {
        return sourcepassword;
    }

    public String getControlurl() {
        return controlurl;
    }

    public String getControldriver() {
        return controldriver;
    }

    public String getControluser() {
        return controluser;
    }

    public String getControlpassword() {
        return controlpassword;
    }

    /**
     * Parses standard input as a configuration and discards the result; only a read or parse
     * failure produces output, as a stack trace.
     */
    public static void main (String[] args) {
        try {
            ConfigParser config = new ConfigParser();
            config.readConfig(System.in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getTopic() {
        return topic;
    }

    public String getKafkaproperties() {
        return kafkaproperties;
    }

    /**
     * 0 is treated as unset, so an explicit "interval":0 also yields 30000. Negative values are
     * returned unchanged.
     */
    public long getInterval() {
        return interval==0L?30000L:interval;
    }
}
