/*
 * Checks that a DB2 for z/OS system can be reached through the JDBC driver and that its metadata
 * support works, then reports success or exits with condition code 8. main loads the driver and
 * connects using the URL, user and password from the arguments. It then queries SYSIBM.SYSTABLES
 * for four database names through executeSelect and reads up to ten table names by column name
 * from DatabaseMetaData.getTables. Each SQLException caught in main goes to processSQLException,
 * which prints the SQLCA through processDB2Diagnosable and reads the static flags set around
 * getTables and the fetch loop to add a likely cause. Any reported error sets errorsOccurred,
 * which picks the final banner and exit code.
 */
package com.ibm.db2z.db2provision;

import com.ibm.db2.jcc.DB2Diagnosable;
import com.ibm.db2.jcc.DB2Sqlca;
import com.ibm.db2.jcc.DB2Version;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * All state is static and shared between main and the error handler, so the class is run once per
 * JVM as a command-line program.
 */
public class dsntej91 {
	
    /**
     * True only while getTables is executing, so processSQLException can tell that a -440 error
     * came from the metadata call and not from the earlier SELECTs.
     */
    private static boolean callGetTables           = false;
    /**
     * True only while the getTables rows are being fetched, so a failure there is reported as
     * missing column names in stored procedure result sets.
     */
    private static boolean accessSPResultByColName = false;
    /**
     * Set by the driver-load handler and by processSQLException and never cleared, so one failure
     * anywhere, including rollback or close, makes the run end with code 8.
     */
    private static boolean errorsOccurred          = false;
    /**
     * Kept static so the getTables hint in processSQLException can print the server URL; stays
     * null when no arguments are given.
     */
    private static String  url                     = null;    
    
    /**
     * Arguments are URL, user and password in that order; any missing one becomes null and is
     * passed to getConnection as is.
     */
    public static void main (String[] args)
    {
        // Retrieve args
        url                   = (args.length > 0) ? args[0] : null;
        String user           = (args.length > 1) ? args[1] : null;
        String password       = (args.length > 2) ? args[2] : null;
        // Printed, and the cap of the getTables fetch loop below.
        int maxRows           = 10;                
        // Declared outside the try so the finally block can roll back and close it; stays null if
        // the driver load or the connect fails, and the cleanup is then skipped.
        Connection conn       = null;        
        
        try  {

            // Load the DB2 JDBC Driver
            String driverClassName = "com.ibm.db2.jcc.DB2Driver";
            System.out.println();
            System.out.println("Loading DB2 JDBC Driver: " + driverClassName );
            
            // A ClassNotFoundException here is handled by the first catch, which reports it and
            // sets errorsOccurred without a connection existing.
            Class.forName( driverClassName );
            System.out.println("  successful driver load, version " + DB2Version.getVersion());

            // Create DB2 JDBC Connection
            System.out.println("Establishing Connection to URL: " + url);
            conn = DriverManager.getConnection(url,user,password);
            System.out.println("  successful connect");
            System.out.println();

            /**********************************************************************
             * Obtain DatabaseMetaData object from the DB2 JDBC Driver and
             *   report the DB2 product version.
             *********************************************************************/
            System.out.println("Acquiring DatabaseMetaData");
            DatabaseMetaData dbmd = conn.getMetaData();
            System.out.println("  successful... product version: " +
                               dbmd.getDatabaseProductVersion());
            System.out.println();

            // Create JDBC Statement Object for utilization in this section
            System.out.println("Creating Statement");
            // One Statement serves all four executeSelect calls; each call sets the row limit
            // again and closes its own ResultSet before the next query runs.
            Statement stmt = conn.createStatement();
            System.out.println("  successful creation of Statement");

            /**********************************************************************
             * Simple select against SYSTABLES; request 10 rows via setMaxRows.
             *********************************************************************/
            executeSelect( stmt, "DSN8D12A"  );
            executeSelect( stmt, "DSN8D12P"  );
            executeSelect( stmt, "DSN8D12X"  );
            executeSelect( stmt, "DSN8D12U"  );

            // Close previously established Statement
            System.out.println();
            System.out.println("About to close Statement");
            stmt.close();
            System.out.println("  successful close of Statement");

            /**********************************************************************
             * Simple call to getTables, which will fail if the necessary DB2
             *   JDBC metadata stored procedures are not installed on the DB2
             *   for z/OS system.  Request 10 rows from the ResultSet.  Call
             *   next() on the getTables ResultSet, and validate that column
             *   names are available on the returned ResultSets.
             *********************************************************************/

            System.out.println();
            System.out.println("Call DatabaseMetaData getTables");

            callGetTables = true;
            ResultSet dbmdResults =
              dbmd.getTables( null, null, "%", null );
            // Reached only when getTables returns normally; if it throws, the flag stays true when
            // processSQLException runs.
            callGetTables = false;
            System.out.println("  successful call to getTables");

            // Fetch 10 rows via repeated calls to next()
            System.out.println();
            System.out.println("About fetch rows from getTablesResultSet, " +
                               "maxRows=" + maxRows);
            int x = 0;
            // Raised just before getString("TABLE_NAME") runs, so an unknown-column error from the
            // driver gets the DESCSTAT hint.
            accessSPResultByColName = true;
            // next() is evaluated before the count test, so with more than ten rows the cursor
            // moves an eleventh time and the loop then stops; x reaches 10 after the tenth printed
            // name, so at most ten print.
            while (dbmdResults.next() && x < maxRows)  {
                String tableName = dbmdResults.getString("TABLE_NAME");
                System.out.println(" TABLE_NAME: <" + tableName + ">");
                x++;
            }
            accessSPResultByColName = false;
            System.out.println("Successful processing of getTablesResultSet");

            // Execution of rs.close() on getTables ResultSet
            System.out.println();
            System.out.println("About to close getTables ResultSet");
            dbmdResults.close();
            System.out.println("successful close of getTables ResultSet");

        }
        catch( java.lang.ClassNotFoundException e )  {
            System.out.println("  ***** ERROR - Unable to load DB2Universal " +
                               "Driver, " + e);
            errorsOccurred = true;
        }
        catch( SQLException e )  {
            // After reporting, control falls through to the finally block, so the connection is
            // still rolled back and closed.
            processSQLException(e);
        }
        finally  {
            if (conn != null)  {

                // Rollback before closing the Connection
                try {  
                    System.out.println();
                    System.out.println("About to rollback");
                    // Rollback and close each have their own try, so a failing rollback is
                    // reported and the close is still attempted.
                    conn.rollback();
                    System.out.println("  successful rollback");
                }
                catch( SQLException e )  {
                    processSQLException(e);
                }

                // Close the Connection
                try {  
                    System.out.println();
                    System.out.println("About to close Connection");
                    conn.close();
                    System.out.println("successful close of Connection");
                }
                catch( SQLException e )  {
                    processSQLException(e);
                }
            }
        }

        /*****************************************************************
         * Process exit with non-zero condition code to facilitate 
         *   post-RUN COND processing.
         ****************************************************************/
        System.out.println();
        System.out.println();
        if (!errorsOccurred)  {
            System.out.println("============================");
            System.out.println("SUCCESS... dsntej91 complete");
            System.out.println("============================");
        }
        else  {
            System.out.println("======================================");
            System.out.println("ATTENTION: ERRORS - review diagnostic ");
            System.out.println("======================================");
            // System.exit ends the JVM at once, so the two blank lines below print only on the
            // success path, where main returns normally.
            System.exit(8);
        }
        System.out.println();
        System.out.println();
    }

    /*****************************************************************************
     * Executes simple query, fetch maxRows rows from the ResultSet
     ****************************************************************************/
    private static void executeSelect( Statement stmt,
                                       String    dbname )
      throws SQLException  {
        // Separate from main's maxRows; setMaxRows caps the rows the driver returns, so the loop
        // below needs no counter of its own.
        int maxRows = 10;

        // Specify # rows to return from the SQL Statement via setMaxRows
        stmt.setMaxRows( maxRows );

        // Issue the SELECT, fetch # rows up to setMaxRows value
        String sqlText = "SELECT DBNAME, CREATOR, NAME " +
                         "FROM SYSIBM.SYSTABLES " +
                         "WHERE DBNAME='" + dbname + "' " +
                         "ORDER BY CREATOR, NAME";
        System.out.println();
        // With ORDER BY CREATOR, NAME the rows kept are the first ten in creator-then-name order
        // for that database; a database with no tables simply prints no rows.
        ResultSet results = stmt.executeQuery( sqlText );
        System.out.println("Successful execution of SELECT with dbname="
                            + dbname );
        System.out.println("About to fetch from ResultSet with dbname=" +
                            dbname + ", maxRows=" + maxRows );
        while (results.next())  {
            String dbnamep  = results.getString( "DBNAME" );
            String creator  = results.getString( "CREATOR" );
            String name     = results.getString( "NAME" );
            System.out.println("    DBNAME: <" + dbnamep +
                               "> CREATOR:<" + creator +
                               "> NAME: <" + name + ">");
        }

        // Close ResultSet assoc with SELECT
        results.close();
    }

    /*****************************************************************************
     * Process SQLException
     ****************************************************************************/
    private static void processSQLException( SQLException e ) {

        // SQLException info
        System.out.println();
        System.out.println("  ***** ERROR - SQLException: " + e +
                           ", SQLState = " + e.getSQLState() +
                           ", errorCode = " + e.getErrorCode() );

        // Print stack trace and process DB2 diagnostic data
        e.printStackTrace();
        // Prints nothing extra when the exception does not implement DB2Diagnosable or carries no
        // SQLCA.
        processDB2Diagnosable(e);

        // Report likely causes for a failing getTables call or column access
        if (callGetTables && e.getErrorCode() == -440)  {
            // ErrorCode -440 indicates call to an undefined stored procedure
            System.out.println();
            // Shown only when the failure happened while callGetTables was set; a -440 from
            // elsewhere gets just the generic report above.
            System.out.println("  Call to DatabaseMetaData failed. Please ensure " +
                               "that the required");
            System.out.println("  DB2 JDBC and ODBC metadata stored procedures " +
                               "have been installed");
            System.out.println("  on the server at: " + url );
        }
        else if (accessSPResultByColName)  {
            // Attempt to access column names failed, this circumstance implies
            //   that column names are not provided; DSNZPARM DESCSTAT=NO
            System.out.println();
            // The flag alone selects this hint, so any SQLException inside the fetch loop,
            // including one from next(), prints it; the else-if means it never appears together
            // with the getTables hint.
            System.out.println("  Execution of getString(1,\"TABLE_NAME\") " +
                               "failed.");
            System.out.println("  An exception message indicating unknown " +
                               "column name TABLE_NAME");
            System.out.println("  implies that column names are not available " +
                               "for ResultSets");
            System.out.println("returned from stored procedure calls.");
            System.out.println("  Please ensure that the DB2 for z/OS server " +
                               "DSNZPARM has specified");
            System.out.println("  the DESCSTAT=YES setting and  reinstall the " +
                               "DB2 JDBC and ODBC");
            System.out.println("  metadata stored procedures.");
        }

        // Indicate that errors have occurred.
        errorsOccurred = true;
    }

    /*****************************************************************************
     * Process DB2Diagnosable attributes
     ****************************************************************************/
    // Prints the contents of the DB2 SQLCA attached to the exception, if any.
    private static void processDB2Diagnosable( SQLException sqle ) {
        if (sqle instanceof DB2Diagnosable)  {

            DB2Sqlca sqlca = ((DB2Diagnosable)sqle).getSqlca();
            if (sqlca != null)  {
                int sqlCode = sqlca.getSqlCode();
                String sqlErrmc = sqlca.getSqlErrmc();
                String [] sqlErrmcTokens = sqlca.getSqlErrmcTokens();
                String sqlErrp    = sqlca.getSqlErrp();
                int [] sqlErrd    = sqlca.getSqlErrd();
                char [] sqlWarn   = sqlca.getSqlWarn();
                String sqlState   = sqlca.getSqlState();

                System.out.println("------------ DB2Sqlca ------------");
                System.out.println("SQLCODE: " + sqlCode);
                System.out.println("SQLERRMC: " + sqlErrmc);
                // Tokens print one per line, numbered from zero, after the full SQLERRMC string.
                for (int i=0; i < sqlErrmcTokens.length; i++)  {
                    System.out.println("  token " + i + ": " +
                                        sqlErrmcTokens[i]);
                }
                System.out.println("SQLERRP: " + sqlErrp);
                // The array is 0-based while the labels follow the 1-based SQLCA field numbering,
                // so sqlErrd[2] prints as SQLERRD(3); six entries are read.
                System.out.println("SQLERRD(1): " + sqlErrd[0] + "\n" +
                                   "SQLERRD(2): " + sqlErrd[1] + "\n" +
                                   "SQLERRD(3): " + sqlErrd[2] + "\n" +
                                   "SQLERRD(4): " + sqlErrd[3] + "\n" +
                                   "SQLERRD(5): " + sqlErrd[4] + "\n" +
                                   "SQLERRD(6): " + sqlErrd[5]);
                // Ten warning flags are read, sqlWarn[0] labelled SQLWARN1 through sqlWarn[9]
                // labelled SQLWARNA.
                System.out.println("SQLWARN1: " + sqlWarn[0] + "\n" +
                                   "SQLWARN2: " + sqlWarn[1] + "\n" +
                                   "SQLWARN3: " + sqlWarn[2] + "\n" +
                                   "SQLWARN4: " + sqlWarn[3] + "\n" +
                                   "SQLWARN5: " + sqlWarn[4] + "\n" +
                                   "SQLWARN6: " + sqlWarn[5] + "\n" +
                                   "SQLWARN7: " + sqlWarn[6] + "\n" +
                                   "SQLWARN8: " + sqlWarn[7] + "\n" +
                                   "SQLWARN9: " + sqlWarn[8] + "\n" +
                                   "SQLWARNA: " + sqlWarn[9] );
                System.out.println("SQLSTATE: " +  sqlState);
            }
        }
    }
}
