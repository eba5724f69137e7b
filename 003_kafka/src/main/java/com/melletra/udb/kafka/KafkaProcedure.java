/*
 * Publishes one change row per call to Kafka as a JSON or XML string, keeping one producer per
 * group in a static cache keyed by the group id in hex. When a group has no cached entry or was
 * last checked over five minutes ago, TOKAFKA reads its name and settings from SQDR.GROUPS over
 * JDBC and rebuilds the producer only if the settings or topic changed. A "Z" row instead closes
 * and drops the group's producer. TOKAFKA is synchronized, so calls never interleave on the cache.
 */
package com.melletra.udb.kafka;

import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * <p>
 * Sends a row of data to a Kafka cluster
 * </p>
 * <p>
 * The topic and producer configuration of a group are read from the COMMENT column of SQDR.GROUPS
 * as semicolon-separated properties:
 * <pre>
 * insert into sqdr.groups ( "GROUP_NAME" , "COMMENT" ) values ( 'TOPIC', 'topic=KAFKATOPIC;other config#1;other config#2...' )
 * </pre>
 * The property "topic" overrides the group name as topic, "local.encoding=XML" selects XML output,
 * all other properties are passed to the producer.
 * </p>
 */
public class KafkaProcedure {

	/**
	 * Keyed by bytesToHex of the group id; TOKAFKA adds, replaces and removes entries while
	 * holding the class lock.
	 */
	static HashMap<String,Container> producerCache = new HashMap<String,Container>();
    /**
     * Used for the SQDR.GROUPS lookup; callers running outside the database must set both before
     * the first TOKAFKA call, as ProcTester does.
     */
    public static String url = "jdbc:default:connection";
    public static Properties jdbcProperties;

    /**
     * Sends a row to kafka
     */
	public static synchronized void TOKAFKA(
   	    	byte [] groupId,
    		byte [] subscriptionId,
    	    String resyncState,
    	    byte [] transaction_id,
    	    long changeRowCounter,
    	    long changeRowSequence,
    		String changeRowLogDetail,
    		String change_row_member,
    		Timestamp changeRowTimestamp,
    		int changeRowNanosecond,
    		String changeRowType,
    		String actionTaken,
    		int resultRowCount,
    		long flaggedCount,
    		Timestamp keylogTs,
    		Clob resultError,
    		Clob beforeKey,
    		Clob beforeKeyEdited,
    		Clob afterKey,
    		Clob afterKeyEdited,
    		Clob afterImage)
        throws Exception
    {
    	// Overridden by a local.encoding setting, and only applied when a new Container is built,
    	// so a cached producer keeps the format it started with.
    	boolean encodeAsXML = false;
    	try {

    		String groupAsHex = bytesToHex(groupId);

        	// Nothing is sent for a "Z" row; a close failure is ignored so the entry is still
        	// removed.
        	if("Z".equalsIgnoreCase(changeRowType)) //removal of group
        	{
        		Container container = producerCache.remove(groupAsHex);
        		if(container != null) {
        			try {
    					container.producer.close();
    				} catch(Exception e) {
    				}
        		}
        		return;
        	}
     		String after = null;
        	if(afterImage != null) {
        		// Clob positions start at 1; a leading '<' marks an XML after image.
        		after = afterImage.getSubString(1, (int)afterImage.length());
        		if(after.startsWith("<"))
        			encodeAsXML = true;
        	}
        	Container container = producerCache.get(groupAsHex);
        	// Otherwise the cached producer is used without touching the database.
        	if(container == null || System.currentTimeMillis() - container.lastCheck > 300000) //empty or older than 5 minutes
        	{
        	    Properties props = new Properties();
        	    props.put("client.id", "SQDRProducer");
        	    props.put("key.serializer",  "org.apache.kafka.common.serialization.IntegerSerializer");
        	    props.put("value.serializer",  "org.apache.kafka.common.serialization.StringSerializer");

               Connection connection = DriverManager.getConnection(url, jdbcProperties);
               PreparedStatement stmt = connection.prepareStatement(
            		   "SELECT \"GROUP_NAME\",\"COMMENT\" from SQDR.GROUPS where \"ID\" = ?" ,
                       ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
               stmt.setBytes(1, groupId);
               String propertyString = "";
               // With no SQDR.GROUPS row the topic stays the hex id and the settings stay empty.
               String topic = groupAsHex;
               ResultSet rs = stmt.executeQuery();

               if (rs.next()) {
                   String groupName = rs.getString(1);
                   topic = groupName;
                   propertyString = rs.getString(2);
                   if (propertyString == null)
                       propertyString = "";
 				  // Turning ';' into line breaks lets Properties.load read one key=value per
 				  // entry, e.g. "topic=T1;acks=all" gives topic T1 and passes acks=all to the
 				  // producer, where it can also override the defaults set above.
 				  propertyString = propertyString.replace(';', '\n');
 				  Properties additionalProps = new Properties();
 				  additionalProps.load(new StringReader(propertyString));
                   Enumeration<?> e = additionalProps.propertyNames();
                   while (e.hasMoreElements()) {
                       String propertyname = (String) e.nextElement();
                       if(propertyname.equalsIgnoreCase("topic"))
                    	   topic = additionalProps.getProperty(propertyname);
                       else if(propertyname.equalsIgnoreCase("local.encoding"))
                    	   encodeAsXML = "XML".equalsIgnoreCase(additionalProps.getProperty(propertyname));
                       else
                    	   props.setProperty(propertyname, additionalProps.getProperty(propertyname));
                   }
               }
               rs.close();
               stmt.close();
               connection.close();
               boolean needNew = container == null;
               if(!needNew)
               {
            	   // A changed settings string or topic closes the old producer so a new one
            	   // replaces it; an unchanged group keeps its producer and only its check time is
            	   // reset.
            	   if(!container.propString.equals(propertyString) || !container.topic.equals(topic))
            	   {
					try {
						container.producer.close();
					} catch(Exception e) {
					}
                	   needNew = true;
            	   }
               }
               if(needNew)
               {
            	  container = new Container();
            	  container.propString = propertyString;
            	  container.topic = topic;
	          	  container.producer = new KafkaProducer<Integer,String>(props);
	          	  container.encodeAsXML = encodeAsXML;
            	  producerCache.put(groupAsHex, container);
               }
               container.lastCheck = System.currentTimeMillis();
        	}

        	String data;
        	if(container.encodeAsXML)
        	{
	        	// A null before key becomes an empty element and a null after image the text null.
	        	data = new StringBuilder("<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><group>")
		        		.append(groupAsHex)
		        		.append("</group><txid>")
		        		.append(bytesToHex(transaction_id))
		        		.append("</txid><seq>")
		        		.append(changeRowSequence)
		        		.append("</seq><operation>")
		        		.append(changeRowType)
		        		.append("</operation>")
		        		.append("<beforekey>")
		        		.append( beforeKey == null ? "" : beforeKey.getSubString(1, (int)beforeKey.length()) )
		        		.append("</beforekey><afterimage>")
		        		.append( afterImage == null ? "null" : after )
		        		.append("</afterimage></changerecord>")
		        		.toString();
        	}
        	else
        	{
        		// The after image is appended raw, so it must already be a list of "name":value
        		// members; only a null one yields "afterimage":null.
        		data = new StringBuilder("{\"group\":\"")
		        		.append(groupAsHex)
		        		.append("\",\"txid\":\"")
		        		.append(bytesToHex(transaction_id))
		        		.append("\",\"seq\":")
		        		.append(changeRowSequence)
		        		.append(",\"operation\":\"")
		        		.append(changeRowType)
		        		.append("\",")
		        		.append("\"beforekey\":")
		        		.append( beforeKey == null ? "null" : beforeKey.getSubString(1, (int)beforeKey.length()) )
		        		.append(",")
		        		.append( afterImage == null ? "\"afterimage\":null" : after )
		        		.append("}")
		        		.toString();
        	}


        	// Spaces in the topic become underscores, e.g. "MY GROUP" to "MY_GROUP"; get() blocks
        	// until the send completes and rethrows its failure, which the catch prints and passes
        	// on.
        	container.producer.send(new ProducerRecord<Integer,String>(
        			container.topic.replace(' ', '_'),
        			data)).get();

    	} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
    }

	/**
	 * Hexadecimal digits used by bytesToHex
	 */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    // Returns the uppercase hexadecimal presentation of the bytes, or "null"
    private static String bytesToHex(byte[] bytes) {
		if(bytes == null)
			return "null";
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
		    // Masking drops the sign so indices stay 0..15, e.g. byte -85 becomes 171, giving 'A'
		    // (171>>>4=10) and 'B' (171&0x0F=11).
		    int v = bytes[j] & 0xFF;
		    hexChars[j * 2] = hexArray[v >>> 4];
		    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

    /**
     * propString and topic are what a refresh compares against, lastCheck drives the five-minute
     * refresh, and encodeAsXML fixes the format for the producer's lifetime.
     */
    private static class Container {
    	public String topic;
    	public KafkaProducer<Integer,String> producer;
    	public String propString;
    	public long lastCheck;
    	public boolean encodeAsXML;
    }
}
