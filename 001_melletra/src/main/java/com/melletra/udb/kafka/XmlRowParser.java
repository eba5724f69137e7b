/*
 * Decodes an XML change record with DOM. The document builder is configured once in the
 * constructor and reused by every parse call. parse takes the text of the first txid, operation
 * and seq elements, then maps every element under beforekey, and finally reads Dest and the row
 * columns from the first afterimage. A column carrying xsi:nil="true" is stored as "<NULL>". The
 * txid, operation, seq, beforekey and afterimage elements are required: if any is absent, item(0)
 * is null and parse throws NullPointerException. main parses one sample record and prints it.
 */
package com.melletra.udb.kafka;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlRowParser implements RowParser {
	/**
	 * Holds the document from the latest parse, returned by getDoc.
	 */
	private Document doc;
	private DocumentBuilder db;
	private String transaction;
	private String operation;
	private String sequence;
	private HashMap<String, String> beforeKeys;
	private String destinationName;
	private HashMap<String, String> afterImages;

	public XmlRowParser() throws ParserConfigurationException, SAXException, IOException  {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so no external entities are resolved
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		db = dbf.newDocumentBuilder();		
	}	
	
	public void parse(String rowString) 
		throws SAXException, IOException {
		
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(rowString));

		// Malformed XML, or any DOCTYPE because of the feature set above, throws SAXException
		// before any field changes.
		doc = db.parse(is);

		// getElementsByTagName searches the whole document in document order, and item(0) takes
		// the first match wherever it is nested.
		NodeList txid = doc.getElementsByTagName("txid");
		Element line = (Element) txid.item(0);
		transaction = getCharacterDataFromElement(line);
		
		NodeList opcode = doc.getElementsByTagName("operation");
		line = (Element) opcode.item(0);
		operation = getCharacterDataFromElement(line);

		NodeList seq = doc.getElementsByTagName("seq");
		line = (Element) seq.item(0);
		// Kept as the element's raw text, so <seq>42</seq> gives "42" with no numeric conversion.
		sequence = getCharacterDataFromElement(line);

		NodeList before = doc.getElementsByTagName("beforekey");
		line = (Element) before.item(0);
		// "*" matches all descendant elements, not only direct children. Nested elements therefore
		// become entries too, and a repeated tag name keeps only the last value.
		NodeList keys = line.getElementsByTagName("*");
		beforeKeys = new HashMap<String, String>();
		for(int j = 0 ; j < keys.getLength()  ; j++) {
			Element element = (Element) keys.item(j);
			NamedNodeMap attributes = element.getAttributes();
			// The attribute is looked up by its literal name, so a nil marker written with another
			// namespace prefix is not recognised and the element's text is used instead.
			Node theAttribute = attributes.getNamedItem("xsi:nil");
			boolean isNull = (theAttribute!=null) && "true".equalsIgnoreCase(theAttribute.getNodeValue());
			beforeKeys.put(element.getTagName(), isNull ? "<NULL>" : getCharacterDataFromElement(element));
		}

		NodeList nodes = doc.getElementsByTagName("afterimage");
		Element element = (Element) nodes.item(0);
		// Dest and row are looked up only inside the first afterimage element.
		NodeList name = element.getElementsByTagName("Dest");  
		line = (Element) name.item(0);
		destinationName = getCharacterDataFromElement(line);

		NodeList row = element.getElementsByTagName("row");
		line = (Element) row.item(0);
		
		// Created before the row check, so a record without row leaves an empty map rather than
		// the previous record's columns.
		afterImages = new HashMap<String, String>();
		if (line == null) // delete operation
			return;
		
		NodeList columns = line.getElementsByTagName("*");  

		for(int j = 0 ; j < columns.getLength()  ; j++) {	    
			element = (Element) columns.item(j);
			NamedNodeMap attributes = element.getAttributes();
			Node theAttribute = attributes.getNamedItem("xsi:nil");
			boolean isNull = (theAttribute!=null) && "true".equalsIgnoreCase(theAttribute.getNodeValue());
			// An empty element such as <MAXTX/> has no child and is stored as "".
			afterImages.put(element.getTagName(), isNull ? "<NULL>" : getCharacterDataFromElement(element));
		}

	}

	public String getTransaction() {
		return transaction;
	}
	
	public String getOperation() {
		return operation;
	}
	
	public String getSequence() {
		return sequence;
	}

	public HashMap<String, String> getBeforeKeys() {
		return beforeKeys;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public HashMap<String, String> getAfterImages() {
		return afterImages;
	}

	/**
	 * Get the element text characters.
	 * 
	 * @param e element
	 * @return String The element text.
	 */
    public static String getCharacterDataFromElement(Element e) {
        // Only the first child is read, so text split by a nested element returns just the first
        // segment. A leading comment node is also CharacterData, so its text would be returned.
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
           CharacterData cd = (CharacterData) child;
           return cd.getData();
        }
        return "";
    }

    /**
     * Parses one fixed sample record and prints every field, as a standalone check of the parser.
     */
    public static void main (String[] args) {
		try {
			RowParser parser = new XmlRowParser();
			parser.parse("<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><group>8AF1F6CEF0E89D46868BE458FD59F889</group><txid>00000000000000005523</txid><seq>1463070235481</seq><operation>U</operation><beforekey><NAME>STARTRAK.QSQJRN</NAME></beforekey><afterimage><Dest>\"sampledb\".\"dbo\".\"SQ_READERS_VS2013C\"</Dest><row><MAXTX>000000000000000055</MAXTX><MAXUID>000000000000000055</MAXUID><LASTSEQ>000000000000004787</LASTSEQ><PRSTSEQ>1463070235475</PRSTSEQ><JRNTS>2016-05-17T17:42:29.511000000</JRNTS></row></afterimage></changerecord>");	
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
		} catch (ParserConfigurationException pc) {
			pc.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		}
    }

	/**
	 * Null until the first successful parse, and afterwards the document of the latest one.
	 */
	public Document getDoc() {
		return doc;
	}

}
