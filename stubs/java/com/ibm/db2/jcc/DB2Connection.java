package com.ibm.db2.jcc;

import java.sql.Connection;

/**
 * Stand-in for the DB2 JDBC driver's connection type: DB2Driver hands out connections as this type.
 */
public interface DB2Connection extends Connection
{
}
