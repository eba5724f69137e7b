/*
 * Calls KafkaProcedure.TOKAFKA directly, as the database would call the procedure, and reads the
 * resulting records back from the broker. Its static connection settings point at the DB2 URL.
 * setGroup upserts the group's row in SQDR.GROUPS: the group name serves as the topic, and the
 * comment holds semicolon-separated Kafka settings that can name another topic or select XML. The
 * tests check five JSON rows sent by ProcTester in a child JVM. They check that an XML group keeps
 * its first settings until a Z record is sent, and that a group without settings fails for want of
 * bootstrap.servers.
 */
package com.melletra.udb.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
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
	 * Each test uses its own group id, so group rows and any producer kept for a group do not
	 * carry over between tests.
	 */
	static final byte[] GROUP_JSON = { 0x03, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01 };
	static final byte[] GROUP_XML = { 0x03, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x02 };
	static final String BEFORE = "{\"PK1\":13}";
	/**
	 * The after image is a JSON fragment of dest and row pairs that TOKAFKA places after the
	 * beforekey, as the expected record shows.
	 */
	static final String AFTER = "\"dest\":\"\\\"master\\\".\\\"dbo\\\".\\\"table1\\\"\",\"row\":{\"PRDNUM\":522,\"MAXUID\":\"00000000000000005522\"}";

	@BeforeAll
	static void pointAtDatabase() throws Exception {
		// Loading the class runs its static block, which registers it with DriverManager for the
		// jdbc:db2 URL set below.
		Class.forName("com.ibm.db2.jcc.DB2Driver");
		Properties props = new Properties();
		props.put("user", "root");
		props.put("password", "");
		// TOKAFKA and setGroup both connect with these static fields, so they are set before any
		// test runs.
		KafkaProcedure.jdbcProperties = props;
		KafkaProcedure.url = "jdbc:db2://localhost:5432/TEST:driverType=4;deferPrepares=false;";
	}

	static void setGroup(byte[] id, String name, String comment) throws Exception {
		try (Connection connection = DriverManager.getConnection(KafkaProcedure.url, KafkaProcedure.jdbcProperties);
				PreparedStatement stmt = connection.prepareStatement("INSERT INTO SQDR.GROUPS VALUES (?, ?, ?) "
						+ "ON CONFLICT (\"ID\") DO UPDATE SET \"GROUP_NAME\" = EXCLUDED.\"GROUP_NAME\", \"COMMENT\" = EXCLUDED.\"COMMENT\"")) {
			stmt.setBytes(1, id);
			stmt.setString(2, name);
			stmt.setString(3, comment);
			stmt.executeUpdate();
		}
	}

	static void send(byte[] group, String type, long seq, String before, String after) throws Exception {
		// Only the group, a two-byte transaction id, the sequence, the operation type and the
		// before and after CLOBs are set. A null text gives a null CLOB.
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
	void procTesterSendsFiveJsonRows() throws Exception {
		String topic = "proctester-" + System.nanoTime();
		// The comment's topic= entry overrides the group name "unused" as the topic.
		setGroup(GROUP_JSON, "unused", "topic=" + topic + ";bootstrap.servers=localhost:9092");
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ProcTester.class.getName(),
				"03010000000000000000000000000001", "localhost", "test", "5432", "root", "").inheritIO().start();
		assertEquals(0, process.waitFor());
		List<String> records = read(topic, 5);
		assertEquals(5, records.size());
		// The group and transaction ids are expected as hex text, and the before key and after
		// image are spliced in unchanged.
		assertEquals("{\"group\":\"03010000000000000000000000000001\",\"txid\":\"00000004000000000000\",\"seq\":4,"
				+ "\"operation\":\"U\",\"beforekey\":" + BEFORE + "," + AFTER + "}", records.get(4));
	}

	@Test
	void xmlGroupKeepsItsProducerUntilZ() throws Exception {
		String topic = "tokafka-xml-" + System.nanoTime();
		setGroup(GROUP_XML, topic, "bootstrap.servers=localhost:9092;Local.Encoding=xml");
		send(GROUP_XML, "I", 1, "<PK1>13</PK1>", "<Dest>t1</Dest><row><C xsi:nil=\"true\"/></row>");
		// The group now names a new topic, but the next record must still reach the old one,
		// because the settings read for the first send are kept.
		setGroup(GROUP_XML, topic + "-new", "bootstrap.servers=localhost:9092;local.encoding=XML");
		// A delete without an after image is expected as <afterimage>null</afterimage>.
		send(GROUP_XML, "D", 2, "<PK1>13</PK1>", null);
		assertEquals(List.of("<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><group>03020000000000000000000000000002</group>"
				+ "<txid>0AFF</txid><seq>1</seq><operation>I</operation><beforekey><PK1>13</PK1></beforekey>"
				+ "<afterimage><Dest>t1</Dest><row><C xsi:nil=\"true\"/></row></afterimage></changerecord>",
				"<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><group>03020000000000000000000000000002</group>"
				+ "<txid>0AFF</txid><seq>2</seq><operation>D</operation><beforekey><PK1>13</PK1></beforekey>"
				+ "<afterimage>null</afterimage></changerecord>"), read(topic, 2));

		// After the Z record, the next send must read the group again and go to the new topic.
		send(GROUP_XML, "Z", 3, null, null);
		send(GROUP_XML, "U", 4, "<PK1>13</PK1>", "<Dest>t1</Dest><row><C>x</C></row>");
		assertEquals(1, read(topic + "-new", 1).size());
	}

	@Test
	void groupWithoutSettingsLacksOnlyTheBootstrapServers() throws Exception {
		byte[] group = { 0x03, 0x03 };
		// A null comment leaves no bootstrap.servers, so creating the producer throws
		// KafkaException.
		setGroup(group, "unused", null);
		assertThrows(KafkaException.class, () -> send(group, "I", 1, null, "\"dest\":\"t1\""));
	}
}
