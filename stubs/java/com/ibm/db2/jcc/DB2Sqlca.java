package com.ibm.db2.jcc;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stand-in for the DB2 SQL communication area, filled from the error of the database behind
 * DB2Driver: SQLCODE is its error code, SQLSTATE its state, SQLERRMC its message, whose tokens are
 * the parts between ": ".
 */
public class DB2Sqlca
{
	private final SQLException error;

	DB2Sqlca(SQLException error)
	{
		this.error = error;
	}

	public int getSqlCode()
	{
		return error.getErrorCode();
	}

	public String getSqlState()
	{
		return error.getSQLState();
	}

	public String getSqlErrmc()
	{
		return error.getMessage();
	}

	public String[] getSqlErrmcTokens()
	{
		return getSqlErrmc().split(": ");
	}

	public String getSqlErrp()
	{
		return "HSQLDB";
	}

	/**
	 * This is always six zeros here, unlike the real SQLCA, whose SQLERRD carries the server's
	 * diagnostic values.
	 */
	public int[] getSqlErrd()
	{
		return new int[6];
	}

	public char[] getSqlWarn()
	{
		char[] flags = new char[11];
		Arrays.fill(flags, ' ');
		return flags;
	}
}
