/*
 * Checks that JsonRowParser and XmlRowParser split one change record into transaction, operation,
 * sequence, a before-key map, a destination and an after-image map, all as strings. It also checks
 * that parsing a second record on the same instance leaves no after-image entries from the first.
 */
package com.melletra.udb.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RowParserTest {

	@Test
	void jsonRecordFillsEveryField() throws Exception {
		JsonRowParser parser = new JsonRowParser();
		// Values keep their JSON text, so 13 becomes "13" and "x" keeps its quotes, while null
		// becomes <NULL>.
		parser.parse("{\"txid\":\"0017\",\"seq\":4711,\"operation\":\"U\",\"beforekey\":{\"PK1\":13},"
				+ "\"dest\":\"\\\"db\\\".\\\"t1\\\"\",\"row\":{\"N\":522,\"S\":\"x\",\"E\":null}}");
		assertEquals("0017", parser.getTransaction());
		assertEquals("U", parser.getOperation());
		assertEquals("4711", parser.getSequence());
		assertEquals(Map.of("PK1", "13"), parser.getBeforeKeys());
		assertEquals("\"db\".\"t1\"", parser.getDestinationName());
		assertEquals(Map.of("N", "522", "S", "\"x\"", "E", "<NULL>"), parser.getAfterImages());

		parser.parse("{\"txid\":\"0018\",\"seq\":4712,\"operation\":\"D\",\"beforekey\":{\"PK1\":14}}");
		assertEquals(Map.of("PK1", "14"), parser.getBeforeKeys());
		assertTrue(parser.getAfterImages().isEmpty());
	}

	@Test
	void xmlRecordFillsEveryField() throws Exception {
		XmlRowParser parser = new XmlRowParser();
		String head = "<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><txid>0017</txid>"
				+ "<seq>4711</seq><operation>U</operation><beforekey><PK1>13</PK1></beforekey>";
		// An element marked xsi:nil="true" is expected as <NULL>, the same as a JSON null.
		parser.parse(head + "<afterimage><Dest>t1</Dest><row><N>522</N><E xsi:nil=\"true\"/></row></afterimage></changerecord>");
		assertEquals("0017", parser.getTransaction());
		assertEquals("U", parser.getOperation());
		assertEquals("4711", parser.getSequence());
		assertEquals(Map.of("PK1", "13"), parser.getBeforeKeys());
		assertEquals("t1", parser.getDestinationName());
		assertEquals(Map.of("N", "522", "E", "<NULL>"), parser.getAfterImages());

		// An after image with a Dest but no row element must give an empty map.
		parser.parse(head + "<afterimage><Dest>t1</Dest></afterimage></changerecord>");
		assertTrue(parser.getAfterImages().isEmpty());
	}
}
