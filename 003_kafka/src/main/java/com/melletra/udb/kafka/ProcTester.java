/*
 * Runs TOKAFKA five times against a DB2 server named on the command line and prints the elapsed
 * whole seconds. It sets KafkaProcedure's url and jdbcProperties first, because TOKAFKA opens its
 * SQDR.GROUPS lookup with them. Each call sends the same before key and after image as a "U" row,
 * varying only transaction id and sequence.
 */
package com.melletra.udb.kafka;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ProcTester: command-line driver for the TOKAFKA stored procedure.
 *
 * Points KafkaProcedure at a DB2 database (via KafkaProcedure.jdbcProperties/url)
 * and invokes KafkaProcedure.TOKAFKA several times with sample JSON payloads,
 * reporting the elapsed time.
 */
public class ProcTester {
	static byte[] groupId;
	static Logger logger = Logger.getLogger(ProcTester.class.getName());

	/**
	 * args: [0]=hex group id, [1]=host, [2]=database, [3]=port, [4]=user, [5]=password
	 */
	public static void main(String[] args) {
		Clob before = new StringClob("{\"PK1\":13}");
		// A fragment of JSON members rather than an object, since TOKAFKA appends it inside its
		// own braces.
		Clob after = new StringClob("\"dest\":\"\\\"master\\\".\\\"dbo\\\".\\\"table1\\\"\",\"row\":{\"PRDNUM\":522,\"MAXUID\":\"00000000000000005522\"}");

		BasicConfigurator.configure();
		logger.setLevel(Level.TRACE);

		// Fewer than six arguments prints the usage and exits with status 0.
		if(args.length < 6) {
			System.out.println("ProcTester: \thex-groupId host database port user-id password");
			System.exit(0);
		}
		// E.g. "0A1B" gives bytes 0x0A 0x1B, which TOKAFKA hex-encodes back as its cache key and
		// default topic.
		groupId = DatatypeConverter.parseHexBinary(args[0]);
		String user = args[4];
		String host= args[1];
		String password = args[5];
		String rdb = args[2];
		String port = args[3];

		try {

			int numExecs = 5;
			// Loads the DB2 driver so DriverManager can resolve the jdbc:db2 URL built below.
			Class.forName("com.ibm.db2.jcc.DB2Driver");
			Properties props = new Properties();
			props.put("user",user);
			props.put("password",password);
			KafkaProcedure.jdbcProperties = props;
			KafkaProcedure.url = "jdbc:db2://" + host + ":" + port + "/" + rdb.toUpperCase() + ":driverType=4;deferPrepares=false;";

		    long start = System.currentTimeMillis();
			for(int i = 0; i < numExecs; i ++) {
				// The 10-byte transaction id holds i big-endian in its first four bytes, e.g. i=1
				// gives 00000001000000000000; before fills the before-key slots and after the
				// after-key and after-image slots.
				KafkaProcedure.TOKAFKA( // send a sample json row to Kafka
					groupId,
					null,
					null,
					ByteBuffer.allocate(10).putInt(i).array(),
		    	    0,
		    	    i,
		    		null,
		    		null,
		    		null,
		    		0,
		    		"U",
		    		null,
		    		0,
		    		0,
		    		null,
		    		null,
		    		before,
		    		before,
		    		after,
		    		after,
		    		after);
			}
			// Integer division truncates, so 2500 ms is reported as 2 seconds.
			System.out.println("Execution of " + numExecs + "  producer invocations finished in " + (System.currentTimeMillis() - start) / 1000 + " seconds.");
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Exits with status 0 even after a failure.
			System.exit(0);
		}
	}

	/**
	 * TOKAFKA only calls length and getSubString, so the other methods return null or 0 or do
	 * nothing.
	 */
	private static class StringClob implements Clob
	{
		private String string;

		public StringClob(String string)
		{
			this.string = string;
		}

        public void free() throws SQLException
        {
        }

        public InputStream getAsciiStream() throws SQLException
        {
            return null;
        }

        public Reader getCharacterStream() throws SQLException
        {
            return null;
        }

        public Reader getCharacterStream(long pos, long length) throws SQLException
        {
            return null;
        }

        public String getSubString(long pos, int length) throws SQLException
        {
            // Converts the 1-based position to a 0-based index, e.g. pos 1 with length 10 gives
            // substring(0, 10).
            return string.substring((int)pos - 1, (int)pos - 1 + length);
        }

        public long length() throws SQLException
        {
            return string.length();
        }

        public long position(String searchstr, long start) throws SQLException
        {
        	return 0;
        }

        public long position(Clob searchstr, long start) throws SQLException
        {
            return 0;
        }

        public OutputStream setAsciiStream(long pos) throws SQLException
        {
            return null;
        }

        public Writer setCharacterStream(long pos) throws SQLException
        {
            return null;
        }

        public int setString(long pos, String str) throws SQLException
        {
            return 0;
        }

        public int setString(long pos, String str, int offset, int len) throws SQLException
        {
            return 0;
        }

        public void truncate(long len) throws SQLException
        {
        }
	}
}
