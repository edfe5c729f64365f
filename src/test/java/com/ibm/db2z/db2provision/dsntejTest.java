/*
 * Starts a fresh HSQLDB server on a free port for each test and loads stubs/db2.sql into it. It
 * then runs dsntej91 or dsntej92 against that server through jdbc:db2 URLs and checks what they
 * print. startServer must run first, because sa() and sql() connect to the port it picks. sql()
 * changes the loaded rows so that a test can drive dsntej92 down another path. output() captures
 * System.out around one program run and is also used by passticketTest.
 */
package com.ibm.db2z.db2provision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.hsqldb.cmdline.SqlFile;
import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs dsntej91 and dsntej92 against the DB2 stand-in: an HSQLDB server loaded with stubs/db2.sql.
 */
class dsntejTest
{
	private Server server;
	private int port;

	@BeforeEach
	void startServer() throws Exception
	{
		// Binding port 0 lets the system choose a free port, which is read and released before the
		// server binds it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new Server();
		server.setLogWriter(null);
		server.setErrWriter(null);
		// DB0GLOC is the location that the jdbc:db2 URLs end with, so DB2Driver's rewritten URL
		// reaches this alias.
		server.setDatabaseName(0, "DB0GLOC");
		// Naming the memory database after the port gives each test's server its own database, not
		// one left over from an earlier test in this JVM.
		server.setDatabasePath(0, "mem:db2" + port);
		server.setPort(port);
		server.start();
		// The script runs as SA, the HSQLDB admin with an empty password, before any program
		// connects as DB2USER.
		try (Connection sa = sa())
		{
			SqlFile script = new SqlFile(new File("stubs/db2.sql"));
			script.setConnection(sa);
			script.execute();
		}
	}

	private Connection sa() throws Exception
	{
		return DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/DB0GLOC", "SA", "");
	}

	@AfterEach
	void stopServer()
	{
		server.shutdown();
	}

	/**
	 * Restores System.out in finally even when the program throws, so assertThrows gets the
	 * exception without output staying redirected; on a throw the captured text is dropped.
	 */
	static String output(Executable program) throws Throwable
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			program.execute();
		}
		finally
		{
			System.setOut(out);
		}
		return bytes.toString();
	}

	private static void assertPrints(String out, String... texts)
	{
		for (String text : texts)
		{
			// The whole output is the failure message, so a missing text shows what was printed
			// instead.
			assertTrue(out.contains(text), out);
		}
	}

	/**
	 * Each statement commits under JDBC's default auto-commit on this separate SA connection, so
	 * the program sees the change.
	 */
	private void sql(String... statements) throws Exception
	{
		try (Connection sa = sa();
				Statement stmt = sa.createStatement())
		{
			for (String statement : statements)
			{
				stmt.execute(statement);
			}
		}
	}

	private String dsntej92(String... args) throws Throwable
	{
		return output(() -> dsntej92.main(args));
	}

	/**
	 * Host, port, location, user and password, as handed to dsntej92.
	 */
	private String[] remote()
	{
		return new String[] { "localhost", String.valueOf(port), "DB0GLOC", "DB2USER", "db2pass" };
	}

	@Test
	void dsntej91ListsTheSampleTables() throws Throwable
	{
		String out = output(() -> dsntej91.main(new String[] { "jdbc:db2://localhost:" + port + "/DB0GLOC", "DB2USER", "db2pass" }));
		// Only substrings are checked, so extra lines or extra tables in the output don't fail the
		// test.
		assertPrints(out, "product version: DSN12015",
				"DBNAME: <DSN8D12A> CREATOR:<SAMPLE> NAME: <DEPT>",
				"DBNAME: <DSN8D12U> CREATOR:<SAMPLE> NAME: <EMP_PHOTOS>",
				"SUCCESS... dsntej91 complete");
	}

	@Test
	void dsntej91PrintsTheSqlcaAndExits8OnAWrongPassword() throws Exception
	{
		// dsntej91 ends in System.exit(8), so it runs in a JVM of its own.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), dsntej91.class.getName(),
				"jdbc:db2://localhost:" + port + "/DB0GLOC", "DB2USER", "wrong").redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe cannot stall the wait.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(8, process.waitFor(), out);
		// The header and SQLCODE must sit on adjacent lines; the code and state are those of
		// HSQLDB's login error as DB2Sqlca reports them.
		assertPrints(out, "------------ DB2Sqlca ------------\nSQLCODE: -4000",
				"SQLSTATE: 28000",
				"ATTENTION: ERRORS");
	}

	@Test
	void dsntej92ReportsTheDataSharingGroup() throws Throwable
	{
		String out = dsntej92(remote());
		// Every data row begins with the location, host and port given in remote().
		String row = "DB0GLOC || localhost || " + port + " || ";
		assertPrints(out, row + "DB0G || DSNDB0G || V12R1M510",
				"Database Name || Database Host || Database Port || SSID || LPAR || Status || DB2 Level",
				row + "DB1G || SYS1 || ACTIVE || 121",
				row + "DB2G || SYS2 || ACTIVE || 121",
				row + "DB3G || SYS3 || QUIESCED || 121",
				"Primary IP address for member DB1G:192.0.2.11",
				"Primary IP address for member DB2G:192.0.2.12",
				"DB0GLOC/446\nDB0GBATCH/5446\nDB1GONLY/5447\nnull/0");
		// DB3G is QUIESCED in the loaded data, and no IP address line may name it.
		assertFalse(out.contains("member DB3G"), out);
	}

	@Test
	void dsntej92ReportsASubsystemWithoutDataSharing() throws Throwable
	{
		// Blanking CURRENT MEMBER and keeping only DB1G in GROUP_MEMBER sends dsntej92 down its
		// non-data-sharing path, where no DISPLAY DDF runs.
		sql("UPDATE SYSIBM.SYSDUMMY1 SET \"CURRENT MEMBER\" = ''", "DELETE FROM SYSPROC.GROUP_MEMBER WHERE MEMBER <> 'DB1G'");
		String out = dsntej92(remote());
		assertPrints(out, "The DB2 is NOT a data sharing system.",
				"DB0GLOC        || localhost || " + port + "           || DB1G || SYS1 || ACTIVE || 121");
		assertFalse(out.contains("DISPLAY DDF"), out);
	}

	@Test
	void dsntej92StopsWhenTheCommandFails() throws Throwable
	{
		// Without DB2G's command output, the DISPLAY DDF for that member fails, and the message
		// must name the command and member.
		sql("DELETE FROM SYSPROC.COMMAND_OUTPUT WHERE MEMBER = 'DB2G'");
		Exception failure = assertThrows(Exception.class, () -> dsntej92(remote()));
		assertTrue(failure.getMessage().startsWith("ADMIN_COMMAND_DB2_FAILURE"), failure.getMessage());
		assertTrue(failure.getMessage().contains("-DISPLAY DDF DETAIL on member DB2G"), failure.getMessage());

		// The first change still holds here; adding a rejected -DISPLAY GROUP reply must put its
		// text into the failure.
		sql("INSERT INTO SYSPROC.COMMAND_OUTPUT VALUES ('-DISPLAY GROUP', NULL, 5, 'DSN9023I COMMAND REJECTED,  UNAUTHORIZED REQUEST')");
		failure = assertThrows(Exception.class, () -> dsntej92(remote()));
		assertTrue(failure.getMessage().contains("UNAUTHORIZED REQUEST"), failure.getMessage());
	}
}
