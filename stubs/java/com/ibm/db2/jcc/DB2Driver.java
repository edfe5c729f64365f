package com.ibm.db2.jcc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import org.hsqldb.jdbc.JDBCDriver;

/**
 * Stand-in for the DB2 JDBC driver, over an HSQLDB server that plays the DB2 for z/OS subsystem
 * (stubs/db2.sql). jdbc:db2://HOST:PORT/LOCATION connects to the HSQLDB server at HOST:PORT,
 * database alias LOCATION; jdbc:db2:LOCATION connects to the one on this machine at DB2's port 446.
 * The database product version is that of DB2 12 for z/OS, the special register CURRENT MEMBER is
 * read from the column "CURRENT MEMBER", and every SQLException thrown is a DB2Diagnosable; all
 * else is HSQLDB's own.
 */
public class DB2Driver extends JDBCDriver
{
	private static final String URL_PREFIX = "jdbc:db2:";
	/**
	 * This fixed DB2 12 level is reported whatever the server is, whereas the real driver reports
	 * the connected subsystem's own level.
	 */
	private static final String PRODUCT_VERSION = "DSN12015";
	private static final Pattern CURRENT_MEMBER = Pattern.compile("(?<!\")\\bCURRENT\\s+MEMBER\\b", Pattern.CASE_INSENSITIVE);

	static
	{
		try
		{
			DriverManager.registerDriver(new DB2Driver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		String location = url.substring(URL_PREFIX.length());
		// A URL with no host goes to localhost port 446 over the network, whereas the real driver
		// treats this form as a type 2 connection.
		String server = location.startsWith("//") ? location : "//localhost:446/" + location;
		try
		{
			return (Connection) wrap(JDBCDriver.getConnection("jdbc:hsqldb:hsql:" + server, info), Connection.class);
		}
		catch (SQLException e)
		{
			throw new DB2Exception(e);
		}
	}

	/**
	 * Wraps a JDBC object of HSQLDB's, and the JDBC objects that it returns in turn.
	 */
	private static Object wrap(Object target, Class<?> type)
	{
		Class<?> proxyType = (type == Connection.class) ? DB2Connection.class : type;
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] { proxyType }, (proxy, method, args) -> {
			if (method.getName().equals("getDatabaseProductVersion"))
			{
				return PRODUCT_VERSION;
			}
			if (args != null && args[0] instanceof String && method.getName().matches("prepare.*|execute.*|addBatch"))
			{
				args[0] = CURRENT_MEMBER.matcher((String) args[0]).replaceAll("\"CURRENT MEMBER\"");
			}
			Object result;
			try
			{
				result = method.invoke(target, args);
			}
			catch (InvocationTargetException e)
			{
				throw (e.getCause() instanceof SQLException) ? new DB2Exception((SQLException) e.getCause()) : e.getCause();
			}
			Class<?> returned = method.getReturnType();
			return (result != null && returned.isInterface() && returned.getPackageName().equals("java.sql")) ? wrap(result, returned) : result;
		});
	}

	/**
	 * An SQLException of HSQLDB's, with its DB2Sqlca.
	 */
	private static class DB2Exception extends SQLException implements DB2Diagnosable
	{
		DB2Exception(SQLException cause)
		{
			super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
		}

		@Override
		public DB2Sqlca getSqlca()
		{
			return new DB2Sqlca(this);
		}
	}
}
