/*
 * Publishes one change row per call to Kafka as a JSON or XML text message. The synchronized
 * TOKAFKA keeps one producer per group in a static map keyed by the group id in hex. A group's
 * producer is created or re-checked when it is missing or more than five minutes old. Each check
 * reads the group's name and Kafka settings over the default JDBC connection. A change row of type
 * "Z" closes and drops the group's producer instead of sending anything.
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

public class KafkaProcedure
{

	/**
	 * Entries are replaced when a group's settings or topic change, and removed by a "Z" row.
	 */
	static HashMap<String,Container> producerCache=new HashMap<String,Container>();
	
	public static String url="jdbc:default:connection";
	public static Properties jdbcProperties;
	
	/**
	 * The method is synchronized because producerCache is a plain HashMap and the lookup, check
	 * and replace of a container must not interleave between calls.
	 */
	public static synchronized void TOKAFKA(
			byte[] groupId    
			,byte[] subscriptionId    
			,String resyncState                
			,byte[] transaction_id
			,long changeRowCounter        
			,long changeRowSequence
			,String changeRowLogDetail 
			,String change_row_member
			,Timestamp changeRowTimestamp 
			,int changeRowNanosecond 
			,String changeRowType                         
			,String actionTaken               
			,int resultRowCount               
			,long flaggedCount                
			,Timestamp keylogTs    
			,Clob resultError                       
			,Clob beforeKey
			,Clob beforeKeyEdited
			,Clob afterKey
			,Clob afterKeyEdited
			,Clob afterImage
			
		) throws Exception
	   {
		boolean encodeAsXML=false;
		try 
		{
	    String groupAsHex=bytesToHex(groupId);
	    // A "Z" row shuts down the group's producer. A failure while closing is swallowed so the
	    // row still completes.
	    if ("Z".equalsIgnoreCase(changeRowType)) 
	    {
	    	Container container=producerCache.remove(groupAsHex);
	    	if (container!=null)
	    	{
	    		try
	    		{
	    	    	container.producer.close();
	    		}
	    		catch (Exception e)
	    		{
	    			
	    		}
	    	}
	    	return;
	    }
		String after=null;
		if (afterImage!=null)
		{
			// Clob positions start at 1, so this reads the whole after image. If the image starts
			// with "<", the message is built as XML instead of JSON.
			after= afterImage.getSubString(1, (int)afterImage.length());
			if (after.startsWith("<"))
			{
				encodeAsXML=true;
			}
		}
		
		Container container=producerCache.get(groupAsHex);
		// For example, with lastCheck 300001 ms in the past the settings are read again. At
		// exactly 300000 ms the cached producer is used as is.
		if (container==null || System.currentTimeMillis()-container.lastCheck>300*1000L) //greater than 5 minutes
		{
			Properties props=new Properties();
			props.put("client.id","SQDRProducer");
			props.put("key.serializer","org.apache.kafka.common.serialization.IntegerSerializer");
			props.put("value.serializer","org.apache.kafka.common.serialization.StringSerializer");
		    Connection connection= DriverManager.getConnection(url, jdbcProperties);
		    PreparedStatement stmt= connection.prepareStatement("SELECT \"GROUP_NAME\",\"COMMENT\",(JSON_VALUE(IR_G_PROPS,'$.cdcAuditSpParam' RETURNING  VARCHAR(4096))) as \"KAFKA_PARMS\""+
		            " from SQDR.GROUPS g JOIN SQDR.IR_GROUP i on i.GROUP_ID=g.\"ID\" where g.\"ID\" = ?",ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
	    	stmt.setBytes(1, groupId);
	    	String oldStylePropertyString="";
	    	String propertyString="";
	    	// If no group row matches, the topic stays the hex group id and the producer gets only
	    	// the defaults above.
	    	String topic=groupAsHex;
		    ResultSet rs=stmt.executeQuery();
		    if (rs.next())
		    {
			    String groupName=rs.getString(1);
			    topic=groupName;
			    oldStylePropertyString=rs.getString(2);
		        propertyString=rs.getString(3);
			    // Settings in IR_G_PROPS win. Otherwise the COMMENT text is used with ';' as
			    // separator, so "topic=a;acks=all" loads as two properties.
			    if (propertyString==null || propertyString.trim().length()==0)
			    {
			    	propertyString=oldStylePropertyString==null?"":oldStylePropertyString;
		    		propertyString=propertyString.replace(';', '\n');
		    
			    }
			    Properties additionalProps=new Properties();
			    additionalProps.load(new StringReader(propertyString));
				Enumeration<?> e=additionalProps.propertyNames();
				while (e.hasMoreElements())
				{
					String propertyname=(String)e.nextElement();
					// Names are matched ignoring case. Every other property goes to the producer
					// and can override client.id or the serializers.
					if (propertyname.equalsIgnoreCase("topic"))
					{
						topic=additionalProps.getProperty(propertyname);
					}
					else if (propertyname.equalsIgnoreCase("local.encoding"))
					{
						//not passed on to the producer
					}
					else
					{
						props.setProperty(propertyname, additionalProps.getProperty(propertyname));
					}
				}	
		    }
		    rs.close();
		    stmt.close();
		    connection.close();
		    boolean needNew=(container==null);
		    // A cached producer is kept only when both the raw property text and the topic are
		    // unchanged. Otherwise it is closed and rebuilt.
		    if (!needNew && (!container.propString.equals(propertyString) || !container.topic.equals(topic)))
		    {
		    	try { container.producer.close();}catch (Exception e ){}
		    	needNew=true;
		    }
		    if (needNew)
		    {
		    	container=new Container();
		    	container.propString=propertyString;
		    	container.topic=topic;
		    	container.producer=new KafkaProducer<Integer,String>(props);
		    	producerCache.put(groupAsHex, container);
		    }
		    // The timestamp is reset even when the existing producer is reused, so the next check
		    // waits another five minutes.
		    container.lastCheck=System.currentTimeMillis();
		}
		String data;
		if (encodeAsXML)
		{
			data=new StringBuilder("<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><group>")
						.append(groupAsHex).append("</group><txid>")
						.append(bytesToHex(transaction_id))
						.append("</txid><seq>")
						.append(changeRowSequence)
						.append("</seq><operation>")
						.append(changeRowType)
						.append("</operation>")
						.append("<beforekey>")
						.append(beforeKey==null?"":beforeKey.getSubString(1, (int)beforeKey.length()))
						.append("</beforekey><afterimage>")
						.append(afterImage==null?"null":after)
						.append("</afterimage></changerecord>").toString();
		}
		else
		{
			// The after image is inserted verbatim after a comma, so it must carry its own member
			// name and value. A null image yields an explicit "afterimage":null member.
			data=new StringBuilder("{\"group\":\"")
					.append(groupAsHex).append("\",\"txid\":\"")
					.append(bytesToHex(transaction_id))
					.append("\",\"seq\":")
					.append(changeRowSequence)
					.append(",\"operation\":\"")
					.append(changeRowType)
					.append("\",")
					.append("\"beforekey\":")
					.append(beforeKey==null?"null":beforeKey.getSubString(1, (int)beforeKey.length()))
					.append(",")
					.append(afterImage==null?"\"afterimage\":null":after)
					.append("}").toString();
		}
		// Spaces in the topic become underscores. The record has no key. get() blocks until the
		// send completes, so a send failure is thrown here.
		container.producer.send(new ProducerRecord<Integer, String>(container.topic.replace(' ', '_'), data)).get();

	    
	   } 
		   catch (Exception e) 
	   {
	    	// The trace is printed and the exception rethrown so the caller sees the failure.
	    	e.printStackTrace();
			throw e;
	   }
	   }

	/**
	 * Holds a group's producer together with the topic and property text it was built from, plus
	 * the time of its last settings check.
	 */
	private static class Container {
		public String topic;
		public KafkaProducer<Integer,String> producer;
		public String propString;
		public long lastCheck;
	}
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two uppercase hex digits, e.g. -1 masks to 255 and gives "FF". A null
	 * array gives the text "null".
	 */
	private static String bytesToHex(byte[] bytes) {
		if (bytes==null)
			return "null";
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
}
