package com.ibm.db2z.db2provision;

import com.ibm.eserver.zos.racf.IRRPassTicket;
import com.ibm.eserver.zos.racf.IRRPassTicketGenerationException;

public class passticket
{
	/**
	 * 
	 * Generates a Passticket 
	 * 
	 * Inputs:
	 *   {@code [string]} UserID
	 *   {@code [string]} Appl ID
	 * 
	 * Outputs:
	 *   {@code [string]} Passticket
	 * 
	 * @param args {@code {string:{userID}, string:{applId}}}
	 * @throws IRRPassTicketGenerationException
	 */
	public static void main(String[] args) throws IRRPassTicketGenerationException
	{
		// A missing argument is passed to generate as null. The ticket is the only line written to
		// standard output.
		String user = (args.length > 0) ? args[0] : null; 
		String applid = (args.length > 1) ? args[1] : null;
		
		IRRPassTicket generator = new IRRPassTicket();
		String passtk = generator.generate(user, applid);
		System.out.println(passtk);
	}	
}
