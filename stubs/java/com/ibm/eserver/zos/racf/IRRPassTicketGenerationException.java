package com.ibm.eserver.zos.racf;

/**
 * Stand-in for the RACF PassTicket service's exception: the ticket could not be generated.
 */
public class IRRPassTicketGenerationException extends Exception
{
	public IRRPassTicketGenerationException(String message)
	{
		super(message);
	}
}
