/*
 * Declares the contract both row parsers follow: parse one change-record string, then read its
 * fields and column maps through the getters.
 */
package com.melletra.udb.kafka;

import java.io.IOException;
import java.util.HashMap;

import org.xml.sax.SAXException;

public interface RowParser {
	public void parse(String rowString) 	throws SAXException, IOException;
	public String getTransaction();
	public String getOperation();
	public String getSequence();
	public HashMap<String, String> getBeforeKeys();
	public String getDestinationName();
	public HashMap<String, String> getAfterImages();
}
