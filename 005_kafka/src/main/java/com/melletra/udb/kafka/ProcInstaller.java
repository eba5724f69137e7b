/*
 * Installs a jar into a DB2 database on localhost from the command line, then either registers a
 * Java stored procedure from it or refreshes the loaded classes. main reads seven positional
 * arguments and opens the jar file. It connects through the JDBC type 4 driver and passes the file
 * stream to SQLJ.DB2_INSTALL_JAR or SQLJ.DB2_REPLACE_JAR. It then runs CREATE PROCEDURE on
 * install, or SQLJ.REFRESH_CLASSES on replace.
 */
package com.melletra.udb.kafka;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class ProcInstaller {
	public static void main( final String[] args ) {
		
		Connection con = null;
		CallableStatement pstmt = null;
		File theFile = null;
		FileInputStream fin = null;
		String jarPath = null;
		String jarName = "KAFKAPROCS_JAR";
		int status = 1;
		
		// Arguments are positional: flag, schema, jar path, database, port, user, password; with
		// fewer than seven, usage is printed and the process exits with status 0.
		if ( args.length < 7 ) {
			System.out.println( "Install: \t-i schema jar-url database port user-id password" );
			System.out.println( "Replace: \t-r schema jar-url database port user-id password" );
			System.exit( 0 );
		}
					
		jarPath = args[ 2 ];

		theFile = new File( jarPath );
		try {
			fin = new FileInputStream( theFile );
			Class.forName( "com.ibm.db2.jcc.DB2Driver" );
			final String user = args[ 5 ];
			final String server = "localhost";
			final String password = args[ 6 ];
			final String database = args[ 3 ];
			final String port = args[ 4 ];
			// Any first argument other than -i, in any case, selects replace, not only -r.
			final boolean install = args[ 0 ].equalsIgnoreCase("-i");
			final String schema = args[ 1 ];
			final String connectionUrl = "jdbc:db2://" + server + ":"
								+ port + "/" + database.toUpperCase() + ":driverType=4;deferPrepares=false;";			
			// connect to Database
			con = DriverManager.getConnection( connectionUrl, user, password );

			String sql = null;
			if ( install ) {
				sql = "CALL SQLJ.DB2_INSTALL_JAR(?,?)";
			} else {
				sql = "CALL SQLJ.DB2_REPLACE_JAR(?,?)";				
			}
			System.out.println( sql );
			pstmt = con.prepareCall( sql );
			// The jar is stored under the fixed id jarName, which the EXTERNAL NAME below also
			// names, so the two must stay equal.
			pstmt.setBinaryStream( 1, fin, (int)theFile.length() );
			pstmt.setString( 2, jarName );
			pstmt.execute();
			pstmt.close();
			
			if ( install ) {
				final Statement stx = con.createStatement();

				// The 21 parameters must match the Java method's signature, since PARAMETER STYLE
				// JAVA maps each SQL parameter to a method argument in order.
				sql = "CREATE PROCEDURE " 
					+ schema + ".TOKAFKA ( "
					+ "IN groupId CHAR (16) FOR BIT DATA,"
					+ "IN subscriptionId CHAR (16) FOR BIT DATA, "
					+ "IN resyncState CHAR(1), "	
					
					+ "IN transaction_id CHAR (10) FOR BIT DATA, "	
					+ "IN changeRowCounter BIGINT, "
					+ "IN changeRowSequence BIGINT, "
					+ "IN changeRowLogDetail VARCHAR(512), "	
					+ "IN change_row_member VARCHAR(10), "		
					
					+ "IN changeRowTimestamp TIMESTAMP, "		
					+ "IN changeRowNanosecond INTEGER, "	
					+ "IN changeRowType CHAR(1), "	
					+ "IN actionTaken CHAR(1), "
					+ "IN resultRowCount INTEGER, "
					+ "IN flaggedCount BIGINT, "	
					+ "IN keylogTs TIMESTAMP, "	
					+ "IN resultError CLOB(64K), "
							
					+ "IN beforeKey CLOB(64K), "
					+ "IN beforeKeyEdited CLOB(64K), "
					+ "IN afterKey CLOB(64K), "
					+ "IN afterKeyEdited CLOB(64K), "					
					+ "IN afterImage CLOB(64K) "
					+ ") "
					+ "NOT DETERMINISTIC "
					+ "LANGUAGE Java "
					+ "EXTERNAL NAME '" + jarName + ":com.melletra.udb.kafka.KafkaProcedure.TOKAFKA' " 
					+ "FENCED "
					+ "PARAMETER STYLE JAVA";
				System.out.println( sql );
				stx.execute( sql );
				stx.close();

			} else {
				// Replace creates no procedure; it asks DB2 to reload classes from the replaced
				// jar.
				sql = "CALL SQLJ.REFRESH_CLASSES()";
				
				pstmt = con.prepareCall( sql );
				System.out.println( sql );
				
				pstmt.execute();
				pstmt.close();

			}
			// Reached only if every statement above succeeded.
			status = 0;
		} catch ( SQLException e ) {
			e.printStackTrace();
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
		} catch ( ClassNotFoundException e ) {
			e.printStackTrace();
		} finally {
			// The process exits with status 0 on success and 1 after any exception.
			System.exit(status);
		}

	}
}
