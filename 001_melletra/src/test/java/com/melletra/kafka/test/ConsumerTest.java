/*
 * Checks Consumer against a live broker. One test writes a JSON and an XML change record to a
 * fresh topic and points a properties file at that topic. It then calls doWork with System.out
 * redirected to a buffer and asserts the printed layout of each record. The other test runs
 * Consumer's main in a child JVM twice. With a missing properties file, main must write a template
 * and exit with status 0. With no topic, it must print the usage line and also exit with 0.
 */
package com.melletra.kafka.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the broker on localhost:9092 (kafka/start.sh). */
class ConsumerTest {

	@TempDir
	Path dir;

	@Test
	void printsJsonAndXmlRecordsOfTheTopic() throws Exception {
		// The nanoTime suffix gives each run a new topic, so records left by earlier runs are
		// never read.
		String topic = "consumer-test-" + System.nanoTime();
		Properties props = new Properties();
		props.put("bootstrap.servers", "localhost:9092");
		props.put("key.serializer", "org.apache.kafka.common.serialization.IntegerSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		try (KafkaProducer<Integer, String> producer = new KafkaProducer<>(props)) {
			// get() waits for the broker to acknowledge each send, so both records are stored
			// before the consumer starts.
			producer.send(new ProducerRecord<>(topic, "{\"txid\":\"T1\",\"seq\":1,\"operation\":\"I\",\"dest\":\"D1\",\"row\":{\"C\":null}}")).get();
			producer.send(new ProducerRecord<>(topic, "<changerecord><txid>T2</txid><seq>2</seq><operation>U</operation>"
					+ "<beforekey><K>7</K></beforekey><afterimage><Dest>D2</Dest><row><C>x</C></row></afterimage></changerecord>")).get();
		}
		Path file = dir.resolve("consumer.properties");
		// The group id is the unique topic name, so the group has no committed offset, and
		// auto.offset.reset=earliest starts it at the first record.
		Files.writeString(file, "bootstrap.servers=localhost:9092\nauto.offset.reset=earliest\ngroup.id=" + topic + "\n");

		Consumer consumer = new Consumer(file.toString(), topic);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buffer, true));
		try {
			// At most 30 calls, stopping early once the XML record's destination line has been
			// printed.
			for (int i = 0; i < 30 && !buffer.toString().contains("Name: D2"); i++) {
				consumer.doWork();
			}
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed.contains("Raw JSON: {\"txid\":\"T1\"") && printed.contains("Transaction: T1\nOperation: I\nSequence: 1\n"), printed);
		// A JSON null column value is expected to print as <NULL>.
		assertTrue(printed.contains("Name: D1\nrow data: \nC: <NULL>\n"), printed);
		assertTrue(printed.contains("Pure XML: <changerecord>") && printed.contains("Transaction: T2\nOperation: U\nSequence: 2\n"), printed);
		assertTrue(printed.contains("Before Key: \nK: 7\nName: D2\nrow data: \nC: x\n"), printed);
	}

	@Test
	void withoutPropertiesFileWritesTemplateAndExits() throws Exception {
		Path file = dir.resolve("new.properties");
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Consumer.class.getName(), file.toString(), "topic").start();
		assertEquals(0, process.waitFor());
		assertTrue(Files.readString(file).contains("bootstrap.servers="));

		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Consumer.class.getName(), file.toString()).start();
		assertEquals(0, process.waitFor());
		assertTrue(new String(process.getInputStream().readAllBytes()).contains("Arguments: properties-file topic-name"));
	}
}
