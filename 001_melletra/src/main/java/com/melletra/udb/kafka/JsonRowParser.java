/*
 * Decodes a JSON change record with Jackson into a transaction id, an operation, a sequence, a
 * before-key map, a destination name and an after-image map. parse stores these values in fields,
 * and the getters return whatever the latest parse left. Column values are kept as JSON text and
 * JSON null becomes "<NULL>". main runs one sample record and prints the result.
 */
package com.melletra.udb.kafka;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

public class JsonRowParser implements RowParser {
	private String transaction;
	private String operation;
	private String sequence;
	private HashMap<String, String> beforeKeys;
	private String				destinationName;
	private HashMap<String, String> afterImages;
			
	@Override
	public void parse(String rowString) throws IOException {


		ObjectMapper objectMapper = new ObjectMapper();
		// Malformed JSON throws IOException here, before any field is assigned, so the fields keep
		// the previous record's values.
		JsonNode changerecordNode = objectMapper.readTree(new StringReader(rowString));
		JsonNode workNode;
		
		// path returns a missing node for an absent key, and textValue gives null for any node
		// that is not text, so an absent txid yields a null transaction.
		workNode = changerecordNode.path("txid");
		if (workNode != null) {
			transaction = workNode.textValue();
		}
		workNode = changerecordNode.path("operation");
		if (workNode != null) {
			operation = workNode.textValue();
		}
		workNode = changerecordNode.path("seq");
		if (workNode != null) {
			// longValue gives 0 for a missing or non-numeric node. "seq":4711 yields "4711", while
			// an absent seq or "seq":"4711" yields "0".
			sequence = "" + workNode.longValue();
		}


		beforeKeys = new HashMap<String, String>();
		JsonNode beforeNode = changerecordNode.path("beforekey");
		// A missing or non-object beforekey gives an empty field-name iterator, leaving the map
		// empty.
		Iterator<String> fieldNames = beforeNode.fieldNames();
	    while (fieldNames.hasNext()) {
	    	String fieldName = fieldNames.next();
			workNode = beforeNode.path(fieldName);
			boolean isNull = workNode.isNull();
			// toString writes the node as JSON text: {"PK1":13} stores "13", and a string value
			// keeps its surrounding quotes.
			beforeKeys.put(fieldName, isNull?"<NULL>":workNode.toString());
	    }
		
		workNode = changerecordNode.path("dest");
	    if (workNode != null) {
	    	destinationName = workNode.textValue();
	    }
			
		JsonNode afterNode = changerecordNode.path("row");
		if (afterNode == null) {
			return;
		}

		// Rebuilt on each call. A record with no row object leaves an empty map, because the
		// field-name iterator is empty.
		afterImages = new HashMap<String, String>();
		fieldNames = afterNode.fieldNames();
	    while (fieldNames.hasNext()) {
	    	String fieldName = fieldNames.next();
			workNode = afterNode.path(fieldName);
			boolean isNull = workNode.isNull();
			afterImages.put(fieldName, isNull?"<NULL>":workNode.toString());
	    }
	    
	}

	@Override
	public String getTransaction() {
		return transaction;
	}

	@Override
	public String getOperation() {
		return operation;
	}

	@Override
	public String getSequence() {
		return sequence;
	}

	@Override
	public HashMap<String, String> getBeforeKeys() {
		return beforeKeys;
	}

	@Override	
	public String getDestinationName() {
		return destinationName;
	}

	@Override
	public HashMap<String, String> getAfterImages() {
		return afterImages;
	}

	
	public static void main(String[] args) {
		try {
			JsonRowParser parser = new JsonRowParser();
			parser.parse("{\"group\":\"8AF1F6CEF0E89D46868BE458FD59F889\",\"txid\":\"00000000017000000000\",\"seq\":4711,\"operation\":\"U\",\"beforekey\":{\"PK1\":13},\"dest\":\"\\\"master\\\".\\\"dbo\\\".\\\"table1\\\"\",\"row\":{\"PRDNUM\":522,\"MAXUID\":\"00000000000000005522\"}}");			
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

		} catch (IOException io) {
			io.printStackTrace();
		}
	}

}
