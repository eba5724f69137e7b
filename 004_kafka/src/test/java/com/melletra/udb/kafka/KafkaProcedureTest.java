/*
 * Calls KafkaProcedure.TOKAFKA directly and reads the records back. The group's Kafka settings are
 * now also stored in SQDR.IR_GROUP, as a JSON column whose cdcAuditSpParam value holds
 * newline-separated properties. The tests show that this value is used ahead of the
 * semicolon-separated SQDR.GROUPS comment, and that a blank value falls back to the comment. They
 * also show that changed settings apply only after a Z record, and that with neither source the
 * send fails for want of bootstrap.servers.
 */
package com.melletra.udb.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.sql.rowset.serial.SerialClob;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the broker on localhost:9092 (kafka/start.sh), and stubs/db2.sql loaded into the database
 * test on PostgreSQL, which the DB2 stand-in opens.
 */
class KafkaProcedureTest {
	/**
	 * Each test uses its own group id, so group rows and kept producers do not carry over between
	 * tests.
	 */
	static final byte[] GROUP_JSON = { 0x04, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01 };
	static final byte[] GROUP_XML = { 0x04, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x02 };

	@BeforeAll
	static void pointAtDatabase() throws Exception {
		Class.forName("com.ibm.db2.jcc.DB2Driver");
		Properties props = new Properties();
		props.put("user", "root");
		props.put("password", "");
		KafkaProcedure.jdbcProperties = props;
		KafkaProcedure.url = "jdbc:db2://localhost:5432/TEST:driverType=4;deferPrepares=false;";
	}

	/**
	 * Upserts the group's comment in SQDR.GROUPS and its JSON settings in SQDR.IR_GROUP. The cast
	 * turns the text parameter into JSONB for that column.
	 */
	static void setGroup(byte[] id, String comment, String irGroupProps) throws Exception {
		try (Connection connection = DriverManager.getConnection(KafkaProcedure.url, KafkaProcedure.jdbcProperties);
				PreparedStatement groups = connection.prepareStatement("INSERT INTO SQDR.GROUPS VALUES (?, 'unused', ?) "
						+ "ON CONFLICT (\"ID\") DO UPDATE SET \"COMMENT\" = EXCLUDED.\"COMMENT\"");
				PreparedStatement irGroup = connection.prepareStatement("INSERT INTO SQDR.IR_GROUP VALUES (?, CAST(? AS JSONB)) "
						+ "ON CONFLICT (GROUP_ID) DO UPDATE SET IR_G_PROPS = EXCLUDED.IR_G_PROPS")) {
			groups.setBytes(1, id);
			groups.setString(2, comment);
			groups.executeUpdate();
			irGroup.setBytes(1, id);
			irGroup.setString(2, irGroupProps);
			irGroup.executeUpdate();
		}
	}

	static void send(byte[] group, String type, long seq, String before, String after) throws Exception {
		KafkaProcedure.TOKAFKA(group, null, null, new byte[] { 0x0A, (byte) 0xFF }, 0, seq, null, null, null, 0, type, null, 0, 0,
				null, null, before == null ? null : new SerialClob(before.toCharArray()), null, null, null,
				after == null ? null : new SerialClob(after.toCharArray()));
	}

	static List<String> read(String topic, int count) {
		Properties props = new Properties();
		props.put("bootstrap.servers", "localhost:9092");
		props.put("group.id", topic);
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.IntegerDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		List<String> values = new ArrayList<>();
		try (KafkaConsumer<Integer, String> consumer = new KafkaConsumer<>(props)) {
			consumer.subscribe(Collections.singletonList(topic));
			for (int i = 0; i < 30 && values.size() < count; i++) {
				for (ConsumerRecord<Integer, String> record : consumer.poll(Duration.ofSeconds(1))) {
					values.add(record.value());
				}
			}
		}
		return values;
	}

	@Test
	void jsonRowTakesSettingsFromIrGroup() throws Exception {
		String topic = "tokafka4-json-" + System.nanoTime();
		// The comment names topic-comment while IR_GROUP names topic, so reading from topic shows
		// that IR_GROUP wins. The \n escape inside the JSON string separates its two properties.
		setGroup(GROUP_JSON, "topic=" + topic + "-comment;bootstrap.servers=localhost:9092",
				"{\"cdcAuditSpParam\":\"topic=" + topic + "\\nbootstrap.servers=localhost:9092\"}");
		// The JSON before key and after image are expected in the record unchanged, with the null
		// column kept as null.
		send(GROUP_JSON, "U", 7, "{\"PK1\":13}", "\"dest\":\"t1\",\"row\":{\"C\":null}");
		assertEquals(List.of("{\"group\":\"04010000000000000000000000000001\",\"txid\":\"0AFF\",\"seq\":7,\"operation\":\"U\","
				+ "\"beforekey\":{\"PK1\":13},\"dest\":\"t1\",\"row\":{\"C\":null}}"), read(topic, 1));
	}

	@Test
	void xmlRowTakesSettingsFromCommentWhenIrGroupIsBlankUntilZ() throws Exception {
		String topic = "tokafka4-xml-" + System.nanoTime();
		// A cdcAuditSpParam of one space counts as blank, so the comment's settings are used.
		setGroup(GROUP_XML, "topic=" + topic + ";bootstrap.servers=localhost:9092", "{\"cdcAuditSpParam\":\" \"}");
		send(GROUP_XML, "I", 1, "<PK1>13</PK1>", "<Dest>t1</Dest><row><C>x</C></row>");
		assertEquals(List.of("<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><group>04020000000000000000000000000002</group>"
				+ "<txid>0AFF</txid><seq>1</seq><operation>I</operation><beforekey><PK1>13</PK1></beforekey>"
				+ "<afterimage><Dest>t1</Dest><row><C>x</C></row></afterimage></changerecord>"), read(topic, 1));

		// Settings with no cdcAuditSpParam at all fall back to the comment too, but the new topic
		// only takes effect after the following Z record.
		setGroup(GROUP_XML, "topic=" + topic + "-new;bootstrap.servers=localhost:9092", "{}");
		send(GROUP_XML, "Z", 2, null, null);
		send(GROUP_XML, "U", 3, "<PK1>13</PK1>", "<Dest>t1</Dest><row><C>y</C></row>");
		assertEquals(1, read(topic + "-new", 1).size());
	}

	@Test
	void groupWithoutSettingsLacksOnlyTheBootstrapServers() throws Exception {
		byte[] group = { 0x04, 0x03 };
		// A null comment and a blank IR_GROUP value leave no bootstrap.servers, so creating the
		// producer throws KafkaException.
		setGroup(group, null, "{\"cdcAuditSpParam\":\" \"}");
		assertThrows(KafkaException.class, () -> send(group, "I", 1, null, "\"dest\":\"t1\""));
	}
}
