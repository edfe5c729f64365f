/*
 * Runs passticket twice through dsntejTest.output with two user ids under one application id. It
 * checks that each run prints one eight-character ticket of capitals and digits and that the two
 * tickets differ. It also checks that a missing application id throws
 * IRRPassTicketGenerationException.
 */
package com.ibm.db2z.db2provision;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.eserver.zos.racf.IRRPassTicketGenerationException;

import org.junit.jupiter.api.Test;

class passticketTest
{
	@Test
	void printsATicketPerUserAndRefusesAMissingApplId() throws Throwable
	{
		String first = dsntejTest.output(() -> passticket.main(new String[] { "DB2USER", "DB0GAPPL" })).trim();
		String second = dsntejTest.output(() -> passticket.main(new String[] { "DB3USER", "DB0GAPPL" })).trim();
		assertTrue(first.matches("[A-Z0-9]{8}"), first);
		assertTrue(second.matches("[A-Z0-9]{8}"), second);
		assertNotEquals(first, second);
		assertThrows(IRRPassTicketGenerationException.class, () -> passticket.main(new String[] { "DB2USER" }));
	}
}
