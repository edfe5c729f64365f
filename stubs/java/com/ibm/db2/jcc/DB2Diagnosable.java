package com.ibm.db2.jcc;

/**
 * Stand-in for the DB2 JDBC driver's diagnosable exception: every SQLException that DB2Driver
 * throws carries a DB2Sqlca.
 */
public interface DB2Diagnosable
{
	DB2Sqlca getSqlca();
}
