/*
 * Stand-in for a DB2 server and its JDBC driver, which cannot be had here. It is not IBM's driver:
 * it opens the same database on PostgreSQL (db2.sql beside it makes the SQDR tables and the SQLJ
 * procedures there) and passes the project's SQL on unchanged, but for the two DB2 forms that
 * PostgreSQL cannot parse: JSON_VALUE(... RETURNING type), and CREATE PROCEDURE ... LANGUAGE Java,
 * which it records in SQLJ.ROUTINES as DB2's catalog would.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements java.sql.Driver {

	/** jdbc:db2://host:port/DATABASE:driverType=4;... */
	private static final Pattern URL = Pattern.compile("jdbc:db2://([^:/]+):(\\d+)/([^:;/]+).*");

	private static final Pattern JSON_VALUE = Pattern.compile(
			"JSON_VALUE\\s*\\(\\s*([^,]+?)\\s*,\\s*('[^']*')\\s+RETURNING\\s+(\\w+(?:\\s*\\(\\s*\\d+\\s*\\))?)\\s*\\)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern CREATE_PROCEDURE = Pattern.compile(
			"\\s*CREATE\\s+PROCEDURE\\s+(\\w+)\\.(\\w+)\\s*(\\(.*\\)).*\\bLANGUAGE\\s+JAVA\\s+EXTERNAL\\s+NAME\\s+'([^':]+):([^']+)'.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			return null;
		}
		Properties props = new Properties();
		props.setProperty("user", info.getProperty("user", ""));
		props.setProperty("password", info.getProperty("password", ""));
		Connection pg = DriverManager.getConnection(
				"jdbc:postgresql://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3).toLowerCase(), props);
		return (Connection) wrap(pg, Connection.class, pg);
	}

	/** Passes every call on to target, with the SQL in a String first argument made PostgreSQL's. */
	private static Object wrap(Object target, Class<?> type, Connection pg) {
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				Matcher procedure = CREATE_PROCEDURE.matcher((String) args[0]);
				if (type == Statement.class && method.getName().startsWith("execute") && procedure.matches()) {
					return createProcedure(pg, procedure, method.getReturnType());
				}
				args[0] = JSON_VALUE.matcher((String) args[0])
						.replaceAll("CAST(jsonb_path_query_first(CAST($1 AS jsonb), $2) #>> '{}' AS $3)");
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return method.getName().equals("createStatement") ? wrap(result, Statement.class, pg) : result;
		});
	}

	private static Object createProcedure(Connection pg, Matcher procedure, Class<?> returnType) throws SQLException {
		try (PreparedStatement stmt = pg.prepareStatement("INSERT INTO SQLJ.ROUTINES "
				+ "(ROUTINE_SCHEMA, ROUTINE_NAME, PARAMETERS, JAR_ID, EXTERNAL_NAME) VALUES (?, ?, ?, ?, ?)")) {
			stmt.setString(1, procedure.group(1).toUpperCase());
			stmt.setString(2, procedure.group(2).toUpperCase());
			stmt.setString(3, procedure.group(3));
			stmt.setString(4, procedure.group(4));
			stmt.setString(5, procedure.group(5));
			stmt.executeUpdate();
		}
		return returnType == boolean.class ? (Object) false : (Object) 0;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:db2:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 4;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
