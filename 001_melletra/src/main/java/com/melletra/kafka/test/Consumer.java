/*
 * Runs a thread that polls one Kafka topic and prints every change record it receives, decoding
 * each record with an XML or JSON row parser chosen by the message's first character. The
 * constructor starts from fixed consumer settings and then overlays every entry of the given
 * properties file. If that file is missing, the constructor writes a template and ends the process
 * instead. The thread base class drives the work by calling doWork, and each call handles one poll
 * batch. main sets log4j to ERROR, checks for two arguments and starts the thread.
 */
package com.melletra.kafka.test;

import com.melletra.udb.kafka.JsonRowParser;
import com.melletra.udb.kafka.RowParser;
import com.melletra.udb.kafka.XmlRowParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import kafka.utils.ShutdownableThread;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class Consumer extends ShutdownableThread {
	private final KafkaConsumer<Integer, String> consumer;
	private final String topic;
	/**
	 * Kept across records and batches, and replaced only when the message format switches. A run
	 * of XML records therefore reuses one XmlRowParser and its document builder.
	 */
	private RowParser parser;
	static Logger logger = Logger.getLogger(Consumer.class.getName());

	public Consumer(String propFile, String topic)throws ParserConfigurationException, SAXException, IOException {		
		super("SQDR KafkaConsumerExample", false);
		Properties props = new Properties();
		        
		// Built-in defaults. The file entries copied below are applied after these, so any key the
		// file repeats wins.
		props.put("group.id", "DemoConsumer");
		props.put("enable.auto.commit", "true");
		props.put("auto.commit.interval.ms", "1000");
		props.put("session.timeout.ms", "30000");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.IntegerDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");

		
		Properties properties = new Properties();
	    File propertiesFile = new File(propFile);
			    
	    // No properties file yet: write a template and stop
	    if (!propertiesFile.exists()) {
		  properties.setProperty("bootstrap.servers", "172.19.36.175:6667");
		  try {
			FileOutputStream outStream = new FileOutputStream(propertiesFile);
	        properties.store(outStream, "# Kafka Properties\n\n");             
	        outStream.flush();
	        outStream.close();
	      } catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		  } catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
	      }
	      // The process exits after writing the template, so the user can fill in the file and run
	      // again. A template that cannot be written is printed above and exits with status 1.
	      System.exit(0);            
	    }
	    
	    FileInputStream inStream = new FileInputStream(propertiesFile);
		
		properties.load(inStream);		
		inStream.close();
		// Copies each file entry over the defaults, so a group.id line in the file replaces
		// DemoConsumer.
		Enumeration<?> e = properties.propertyNames();
		while (e.hasMoreElements()) {
			String propertyname = (String) e.nextElement();
			props.setProperty(propertyname, properties.getProperty(propertyname));
		}
		
		consumer = new KafkaConsumer<>(props);
		this.topic = topic;
	}

	public void doWork() {
		consumer.subscribe(Collections.singletonList(this.topic));
		
		// Waits up to 1000 ms for records. An empty batch skips the loop and doWork simply returns
		// until its next call.
		ConsumerRecords<Integer, String> records = consumer.poll(1000);
		
		for (Iterator<ConsumerRecord<Integer, String>> iterator = records.iterator(); iterator.hasNext();) {		
			ConsumerRecord<Integer, String> record = iterator.next();
			try {
				String val = record.value();
				// A value starting with '<' is taken as XML and anything else as JSON, so
				// {"txid":...} goes to JsonRowParser. A null record value throws here and is
				// printed by the generic catch below.
				if (val.startsWith("<")) {
					System.out.println("Pure XML: " + val);
					// Creating an XmlRowParser can throw a parser configuration exception, which
					// the generic catch below prints.
					if (parser == null || parser instanceof JsonRowParser) {
						parser = new XmlRowParser();
					}
				} else {
					System.out.println("Raw JSON: " + val);
					if (parser == null || parser instanceof XmlRowParser) {
						parser = new JsonRowParser();
					}
				}
				// parse overwrites the parser's fields, so the getters below report only this
				// record.
				parser.parse(val);
				System.out.println("Transaction: " + parser.getTransaction());
				System.out.println("Operation: " + parser.getOperation());
				System.out.println("Sequence: " + parser.getSequence());
				System.out.println("Before Key: ");
				for (String key : parser.getBeforeKeys().keySet()) {
					System.out.println (key + ": " + parser.getBeforeKeys().get(key));
				}
				System.out.println("Name: " + parser.getDestinationName());
				System.out.println("row data: ");

				for (String key : parser.getAfterImages().keySet()) {
					System.out.println (key + ": " + parser.getAfterImages().get(key));
				}
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (IOException io) {
				io.printStackTrace();
			} catch (Exception other) {
				other.printStackTrace();
			}
		}
	}

	@Override
	public String name() {
		return null;
	}

	@Override
	public boolean isInterruptible() {
		return false;
	}

	public static void main(String[] args) {
		BasicConfigurator.configure();
		// Both this logger and the root logger are set to ERROR, so the Kafka client's lower-level
		// log output is not shown alongside the printed records.
		logger.setLevel(Level.ERROR);
		Logger.getRootLogger().setLevel(Level.ERROR);
		
		// With fewer than two arguments, main prints usage and returns without creating a
		// consumer.
		if (args.length < 2) {
			System.out.println("Arguments: properties-file topic-name");
			return;
		}
		
		try {
			// Constructor failures are printed by the catches below and no thread is started. A
			// missing properties file ends the process inside this call.
			Consumer consumerThread = new Consumer(args[0], args[1]);
			consumerThread.start();
		} catch (ParserConfigurationException pc) {
			pc.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

}
