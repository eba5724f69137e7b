/*
 * Runs ProcInstaller in a child JVM to install and then replace the procedure jar, checking the
 * exit status and the SQL it prints. It then reads SQLJ.JARS and SQLJ.ROUTINES over a direct
 * PostgreSQL connection to check the result. The jar's rows are removed before and after, so each
 * run starts without KAFKAPROCS_JAR.
 */
package com.melletra.udb.kafka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs stubs/db2.sql loaded into the database test on PostgreSQL, which the DB2 stand-in opens. */
class ProcInstallerTest {

	@TempDir
	Path dir;

	/**
	 * Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot stall
	 * the child. A wrong exit status fails with that output as the message.
	 */
	static String run(int status, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = ProcInstaller.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(status, process.waitFor(), printed);
		return printed;
	}

	@Test
	void installsThenReplacesTheJar() throws Exception {
		// The files only need distinct bytes to compare against the stored jar, and their lengths
		// differ so a replace is visible.
		Path first = Files.write(dir.resolve("first.jar"), new byte[] { 'P', 'K', 1, 2 });
		Path second = Files.write(dir.resolve("second.jar"), new byte[] { 'P', 'K', 3, 4, 5 });
		try (Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "root", "");
				Statement stmt = pg.createStatement()) {
			removeJar(stmt);
			// Replacing before any install must fail with status 1.
			assertTrue(run(1, "-r", "procschema", first.toString(), "test", "5432", "root", "").contains("KAFKAPROCS_JAR is not installed"));

			String printed = run(0, "-i", "procschema", first.toString(), "test", "5432", "root", "");
			assertTrue(printed.startsWith("CALL SQLJ.DB2_INSTALL_JAR(?,?)\nCREATE PROCEDURE procschema.TOKAFKA ("), printed);
			// The schema was given in lower case but is looked up in upper case, so the
			// installer's CREATE PROCEDURE is expected to be recorded under upper-case names.
			ResultSet rs = stmt.executeQuery("SELECT JAR_ID, EXTERNAL_NAME, PARAMETERS FROM SQLJ.ROUTINES "
					+ "WHERE ROUTINE_SCHEMA = 'PROCSCHEMA' AND ROUTINE_NAME = 'TOKAFKA'");
			assertTrue(rs.next());
			assertEquals("KAFKAPROCS_JAR", rs.getString(1));
			assertEquals("com.melletra.udb.kafka.KafkaProcedure.TOKAFKA", rs.getString(2));
			assertTrue(rs.getString(3).contains("IN afterImage CLOB(64K)"), rs.getString(3));
			assertArrayEquals(Files.readAllBytes(first), jar(stmt));

			printed = run(0, "-r", "procschema", second.toString(), "test", "5432", "root", "");
			assertEquals("CALL SQLJ.DB2_REPLACE_JAR(?,?)\nCALL SQLJ.REFRESH_CLASSES()\n", printed);
			assertArrayEquals(Files.readAllBytes(second), jar(stmt));

			// With too few arguments, the usage text is printed and the exit status is still 0.
			assertTrue(run(0, "-i", "procschema").startsWith("Install: \t-i schema jar-url database port user-id password"));
			removeJar(stmt);
		}
	}

	static void removeJar(Statement stmt) throws Exception {
		stmt.execute("DELETE FROM SQLJ.ROUTINES WHERE JAR_ID = 'KAFKAPROCS_JAR'");
		stmt.execute("DELETE FROM SQLJ.JARS WHERE JAR_ID = 'KAFKAPROCS_JAR'");
	}

	static byte[] jar(Statement stmt) throws Exception {
		ResultSet rs = stmt.executeQuery("SELECT JAR FROM SQLJ.JARS WHERE JAR_ID = 'KAFKAPROCS_JAR'");
		assertTrue(rs.next());
		return rs.getBytes(1);
	}
}
