package com.ibm.db2z.db2provision;

import com.ibm.db2.jcc.DB2Connection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This class gathers various facts about a DB2 system.
 */
public class dsntej92
{
	/**
	 * Used only in the usage message.
	 */
	static final String className__ = "dsntej92";
	/**
	 * Platform line separator used in the multi-line DDF report.
	 */
	static String lineSeparator__ = System.getProperty("line.separator");

	/**
	 * dsntej92 main
	 * 0: {@code [string]} Database host, or the location name when it is the only argument
	 * 1: {@code [int]} Database port.
	 * 2: {@code [string]} Database name.
	 * 3: {@code [string]} userID
	 * 4: {@code [string]} password
	 * @param args {@code {String:{host}, int:{port}, String:{Database}, String:{userID}, String:{password}}}
	 */
	public static void main(String[] args) throws java.lang.Exception
	{
		Vector<String> activeMemberNames = null;
		String url = null;
		DB2Connection conn = null;
		CallableStatement cs = null;
		boolean isDataSharing = false;
		ResultSet rs = null;
		String groupName = null;
		String groupAttachName = null;
		String catalogLvl = null;

		String databaseHost = null;
		int databasePort = 0;
		String databaseName = null;
		String userID = null;
		String password = null;

		// check input
		if (args.length == 5)
		{
			// Get the database information
			databaseHost = args[0];
			// Five arguments select a remote URL. A non-numeric port throws NumberFormatException
			// out of main before any connection is made.
			databasePort = Integer.parseInt(args[1]);
			databaseName = args[2];
			userID = args[3];
			password = args[4];

			/**
			 * Try to create connection to target database
			 */
			try
			{
				/* load the JCC Driver class */
				Class.forName("com.ibm.db2.jcc.DB2Driver");

				url = "jdbc:db2://" + databaseHost + ":" + databasePort + "/" + databaseName;
				System.out.println("Creating connection to url " + url +
						" for userid " + userID);

				conn = (DB2Connection) DriverManager.getConnection(url, userID, password);
				System.out.println("Connection successfully created");
			}
			catch (SQLException sqlex)
			{
				throw new Exception(
						"Failed to create a Connection: " + url +
						" SQLException: " + sqlex.toString());
			}
			catch (ClassNotFoundException ex)
			{
				throw new Exception(
						"Failed to load the JCC Driver." +
						"SQLException: " + ex.toString());
			}
		}
		else if (args.length == 1)
		{	// If only one arg, then assume it is the Location of a local DB2.

			/**
			 * Because this is a local DB2, only get the Location name.
			 */
			databaseName = args[0]; // Location

			/**
			 * Try to create connection to target database
			 */
			try
			{
				/* load the JCC Driver class */
				Class.forName("com.ibm.db2.jcc.DB2Driver");

				// The one-argument URL has no host, no port and no credentials, so databaseHost
				// stays null and databasePort stays 0 in the printed tables.
				url = "jdbc:db2:" + databaseName;
				System.out.println("Creating connection to url " + url);

				conn = (DB2Connection) DriverManager.getConnection(url);
				System.out.println("Connection successfully created");
			}
			catch (SQLException sqlex)
			{
				throw new Exception(
						"Failed to create a Connection: " + url +
						" SQLException: " + sqlex.toString());
			}
			catch (ClassNotFoundException ex)
			{
				throw new Exception(
						"Failed to load the JCC Driver." +
						"SQLException: " + ex.toString());
			}
		}
		else
		{	// Display syntax and exit.
			// Any argument count other than 1 or 5 prints usage and returns normally, so the exit
			// code is 0.
			System.out.println(" ***ERROR***");
			System.out.println("Missing inputs, syntax is:");
			System.out.println("java " + className__ + " <host> <port> <location> <userid> <password>");
			System.out.println("");
			return; // We are done, nothing else to do.
		}

		try
		{
			try
			{
				/**
				 * Validate that the target database is a DB2 for z/OS system,
				 * otherwise exit
				 */
				System.out.println("Validating database is DB2 for z/OS");
				DatabaseMetaData dbmd = conn.getMetaData();
				String productVersion = dbmd.getDatabaseProductVersion();
				// Any version string not starting with DSN stops the run before any command is
				// issued.
				if (!productVersion.startsWith("DSN"))
				{
					throw new Exception(
							"Error: target database is not a DB2 for z/OS database, " +
							"dbmd.getProductName returned " + productVersion);
				}

				/**
				 * Issue SELECT CURRENT MEMBER FROM SYSIBM.SYSDUMMY1 to
				 * determine data sharing status
				 */
				Statement stmt = conn.createStatement();

				System.out.println(
						"Issuing SELECT CURRENT MEMBER FROM SYSIBM.SYSDUMM1 " +
						"to determine data sharing status");
				rs = stmt.executeQuery("SELECT CURRENT MEMBER FROM SYSIBM.SYSDUMMY1");
				rs.next();

				// An empty member name means no data sharing
				if (rs.getString(1).trim().equals(""))
				{
					isDataSharing = false;
					System.out.println("The DB2 is NOT a data sharing system.");
				}
				else
				{
					isDataSharing = true;
					System.out.println("The DB2 IS a data sharing system.");
				}
				rs.close();
				stmt.close();

				/**
				 * Invoke SYSPROC.ADMIN_COMMAND_DB2 stored procedure to issue
				 * -DISPLAY GROUP command and get a list of active members,
				 * Group Attach Name, Group Name, and catalog level
				 */
				System.out.println(
						"About to call ADMIN_COMMAND_DB2 to issue the -DISPLAY " +
						"GROUP command");
				// GRP requests parsed output. Message lines come in the first result set and
				// parsed member rows in the next one.
				cs = call_ADMIN_COMMAND_DB2(conn, "-DISPLAY GROUP", "GRP", null);
				System.out.println(
						"Back from call ADMIN_COMMAND_DB2 to issue the " +
								"-DISPLAY GROUP command");

				rs = cs.getResultSet();
				if (rs != null)
				{
					while (rs.next())
					{
						// Column 2 holds the message text, and every row is searched on its own.
						String msgContent = rs.getString(2);
						if (msgContent != null)
						{
							int idx = -1;

							if (isDataSharing)
							{
								// process group name msg
								if ((idx = msgContent.indexOf("DISPLAY OF GROUP(")) != -1)
								{
									// The offset skips the search text: "DISPLAY OF GROUP(" is 17
									// characters long, so the name starts at idx + 17 and ends
									// before the next ")".
									int idx2 = msgContent.indexOf(")", idx + 17);
									groupName = msgContent.substring(idx + 17, idx2);
								}

								// process GROUP ATTACH NAME
								if ((idx = msgContent.indexOf("GROUP ATTACH NAME(")) != -1)
								{
									// "GROUP ATTACH NAME(" is 18 characters long.
									int idx2 = msgContent.indexOf(")", idx + 18);
									groupAttachName = msgContent.substring(idx + 18, idx2);
								}

								// process CATALOG LEVEL
								if ((idx = msgContent.indexOf("CATALOG LEVEL(")) != -1)
								{
									// "CATALOG LEVEL(" is 14 characters long.
									int idx2 = msgContent.indexOf(")", idx + 14);
									catalogLvl = msgContent.substring(idx + 14, idx2);
								}
							}

							/**
							 * If we see UNAUTHORIZED REQUEST or ABNORMAL COMPLETION
							 * then abort the job.
							 */
							if (((idx = msgContent.indexOf("COMMAND REJECTED,  UNAUTHORIZED REQUEST")) != -1) || ((idx = msgContent.indexOf("ABNORMAL COMPLETION")) != -1))
							{
								// The reject text must match exactly, including the two spaces
								// after the comma. This check runs whether or not the system uses
								// data sharing.
								throw new Exception(
										"Processing in ADMIN_COMMAND_DB2  failed, details:" + msgContent.trim());
							}
						}
					}
				}
				rs.close();
				rs = null;

				// Moves to the parsed result set. The message result set has already been closed.
				cs.getMoreResults();

				/**
				 * Check for returned data from ADMIN_COMMAND_DB2
				 */
				rs = cs.getResultSet();
				// Created even without data sharing, in which case it stays empty.
				activeMemberNames = new Vector<String>();
				if (rs != null)
				{
					/**
					 * Retrieve tuples from the results from the command: DISPLAY
					 * GROUP.
					 */
					String status;
					String memberName;
					
					if (isDataSharing)
					{
						System.out.println("DataSharing Group");
						System.out.println("Database Name || Database Host || Database Port || Group Attach Name || Group Name || DB2 Level");
						System.out.println(
							databaseName
							+ " || "
							+ databaseHost
							+ " || "
							+ databasePort
							+ " || "
							+ groupAttachName
							+ " || "
							+ groupName
							+ " || "
							+ catalogLvl);
						
						System.out.println("DataSharing Member Details follow:"); 
						while (rs.next())
						{
							// get each member's NAME and STATUS
							memberName = rs.getString(2);
							// Only members whose column 6 reads active, ignoring case and padding,
							// get a DDF query below.
							status = rs.getString(6);

							System.out.println("Database Name || Database Host || Database Port || SSID || LPAR || Status || DB2 Level");
							System.out.println(
								databaseName
								+ " || "
								+ databaseHost
								+ " || "
								+ databasePort
								+ " || "
								+ rs.getString(4)
								+ " || "
								+ rs.getString(8)
								+ " || "
								+ rs.getString(6)
								+ " || "
								+ rs.getString(7));

							if (status.trim().equalsIgnoreCase("active"))
							{
								activeMemberNames.add(memberName);
							}
						}
						rs.close();
						rs = null;

						// Each member call prepares its own CallableStatement, so the group call
						// is closed first.
						cs.close();
						cs = null;
						
						for (int i=0; i < activeMemberNames.size(); i++)
						{
							// Issue DISPLAY DDF DETAIL for each active member
							memberName = activeMemberNames.get(i);
							System.out.println(
								"About to call ADMIN_COMMAND_DB2 to issue the " +
										"-DISPLAY DDF DETAIL command for member " + memberName);
							cs = call_ADMIN_COMMAND_DB2(
									conn,
									"-DISPLAY DDF DETAIL",
									"DDF", memberName);
							System.out.println(
								"Back from call ADMIN_COMMAND_DB2 to issue the " +
									"-DISPLAY DDF DETAIL command for member " + memberName);

							// The parsed DDF details are in the second result set
							rs = cs.getResultSet();
							cs.getMoreResults();
							rs = cs.getResultSet();

							// Get the IP address
							if (rs != null)
							{
								String ipAddress = null;

								/**
								 * Prefer the address in column 38 when present and
								 * usable, otherwise fall back to column 6.
								 */
								rs.next();
								// Column 38 counts as usable only when it is non-null, at least
								// three characters long, and neither UNKNOWN nor -NONE.
								if (rs.getMetaData().getColumnCount() >= 38)
								{
									ipAddress = rs.getString(38);

									if (ipAddress == null || ipAddress.length() < 3 || ipAddress.equals("UNKNOWN") || ipAddress.equals("-NONE"))
									{
										ipAddress = rs.getString(6);
									}
								}
								else
								{
									ipAddress = rs.getString(6);
								}

								if (ipAddress != null)
								{
									ipAddress = ipAddress.trim();

									// A leading "::" is dropped, and the rest of the address is
									// kept.
									if (ipAddress.startsWith("::"))
									{
										ipAddress = ipAddress.substring(2);
									}

									// Checked again after trimming, because the column 6 value was
									// never tested and padded values fail the exact match above.
									if (ipAddress.equals("UNKNOWN") || ipAddress.equals("-NONE"))
									{
										ipAddress = null;
										System.out.println("DDF TCP/IP NOT ACTIVE");
									}
								}
								System.out.println("Primary IP address for member " + memberName + ":" + ipAddress);
								// Reads columns 3 and 8, then the pairs 14/15 through 35/36 in
								// steps of three, so the row must have at least 36 columns.
								System.out.println(
										"DISPLAY DDF DETAIL reports the following additional location/port info:" +
												lineSeparator__ +
												rs.getString(3) + "/" + rs.getInt(8) + lineSeparator__ +
												rs.getString(14) + "/" + rs.getInt(15) + lineSeparator__ +
												rs.getString(17) + "/" + rs.getInt(18) + lineSeparator__ +
												rs.getString(20) + "/" + rs.getInt(21) + lineSeparator__ +
												rs.getString(23) + "/" + rs.getInt(24) + lineSeparator__ +
												rs.getString(26) + "/" + rs.getInt(27) + lineSeparator__ +
												rs.getString(29) + "/" + rs.getInt(30) + lineSeparator__ +
												rs.getString(32) + "/" + rs.getInt(33) + lineSeparator__ +
												rs.getString(35) + "/" + rs.getInt(36)
								);

								rs.close();
								rs = null;
							}
							cs.close();
							cs = null;
						}
					}
					else
					{
						// Without data sharing, only the first parsed row is read and printed.
						rs.next();
						System.out.println("Non-DataSharing DB2");
						System.out.println("Database Name || Database Host            || Database Port || SSID || LPAR     || Status   || DB2 Level");
						System.out.println(
							databaseName
							+ "        || "
							+ databaseHost
							+ " || "
							+ databasePort
							+ "           || "
							+ rs.getString(4)
							+ " || "
							+ rs.getString(8)
							+ " || "
							+ rs.getString(6)
							+ " || "
							+ rs.getString(7));
						
						rs.close();
						rs = null;
	
						cs.close();
						cs = null;
					}
				}
			}
			catch (SQLException sqlex)
			{
				sqlex.printStackTrace();

				throw new Exception(
						"SQLException received trying to discover z/OS Database " +
								"information.  " +
								"SQLException: " + sqlex.toString());
			}
		}
		finally
		{
			// An exception thrown here takes the place of any exception already propagating from
			// the try block.
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(
						"Secondary SQLException trying to close JCC Connection.  " +
								"SQLException: " + ex.toString());
			}
		}
	}

	/***************************************************************************************
	 * Invokes SYSPROC.ADMIN_COMMAND_DB2 via CallableStatement and returns result
	 * 
	 * @param conn
	 *            The SQL connection.
	 * @param cmd
	 *            The DB2 command to send.
	 * @param parseType
	 *            The command result parsing type.
	 * @param db2Member
	 *            The data sharing member to run the command on, or null.
	 * @return The executed CallableStatement.
	 * @throws Exception
	 *                Any error.
	 **************************************************************************************/
	private static CallableStatement call_ADMIN_COMMAND_DB2(Connection conn, String cmd, String parseType, String db2Member) throws Exception
	{
		CallableStatement cs;
		// Twelve markers: 1 to 4 are inputs, 5 to 11 are integer outputs, and 12 is the message
		// text read on failure.
		cs = conn.prepareCall("CALL SYSPROC.ADMIN_COMMAND_DB2 (?,?,?,?,?,?,?,?,?,?,?,?)");

		cs.setString(1, cmd);
		// Parameter 2 must equal the command length; for example, "-DISPLAY GROUP" gives 14.
		cs.setInt(2, cmd.length());
		cs.setString(3, parseType);
		cs.setString(4, db2Member);
		cs.registerOutParameter(5, java.sql.Types.INTEGER);
		cs.registerOutParameter(6, java.sql.Types.INTEGER);
		cs.registerOutParameter(7, java.sql.Types.INTEGER);
		cs.registerOutParameter(8, java.sql.Types.INTEGER);
		cs.registerOutParameter(9, java.sql.Types.INTEGER);
		cs.registerOutParameter(10, java.sql.Types.INTEGER);
		cs.registerOutParameter(11, java.sql.Types.INTEGER);
		cs.registerOutParameter(12, java.sql.Types.LONGVARCHAR);
		cs.execute();

		// dump the error
		if (cs.getInt(11) > 4)
		{
			// Return codes up to 4 are accepted. Output 11 is tested before output 5, so its
			// message wins when both exceed 4.
			StringBuffer details = new StringBuffer("The stored procedure failed " +
					"when processing DB2 command, " + "\"" + cmd + "\"" + ",");

			if (parseType != null)
			{
				details.append(" using \"" + parseType + "\" command result " +
						"parsing,");
			}
			throw new Exception(
					"ADMIN_COMMAND_DB2_FAILURE, " + details.toString() +
							" with the following returned " + "error message: " +
							cs.getString(12));
		}
		if (cs.getInt(5) > 4)
		{
			StringBuffer details = new StringBuffer("The stored procedure failed " +
					"when processing DB2 command, " + "\"" + cmd + "\"" + ",");

			if (parseType != null)
			{
				details.append(" using \"" + parseType + "\" command " +
						"result parsing,");
			}
			throw new Exception(
					"ADMIN_COMMAND_DB2_FAILURE, " +
							details.toString() + " with the following returned " +
							"IFI return code: " + cs.getInt(5) +
							" and IFI reason code: " + cs.getInt(6) +
							"and returned error message: " + cs.getString(12));
		}
		// Returned open with its result sets unread, so the caller must close it.
		return cs;
	}
}
