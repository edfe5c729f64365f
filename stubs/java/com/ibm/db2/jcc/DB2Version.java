package com.ibm.db2.jcc;

import org.hsqldb.persist.HsqlDatabaseProperties;

/**
 * Stand-in for the DB2 JDBC driver's version.
 */
public class DB2Version
{
	public static String getVersion()
	{
		// Gives HSQLDB's version, not a DB2 driver level.
		return "stand-in on HSQLDB " + HsqlDatabaseProperties.THIS_FULL_VERSION;
	}
}
