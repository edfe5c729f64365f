package com.ibm.eserver.zos.racf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the RACF PassTicket service, which only z/OS has. It holds no key: the ticket is a
 * digest of the user id, the application id and the current time in seconds, so it changes with
 * each of them, but no RACF system will accept it.
 */
public class IRRPassTicket
{
	private static final String TICKET_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	public String generate(String userId, String applId) throws IRRPassTicketGenerationException
	{
		check("user id", userId);
		check("application id", applId);
		String input = userId + "/" + applId + "/" + (System.currentTimeMillis() / 1000);
		byte[] digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IRRPassTicketGenerationException("PassTicket generation failed: " + e);
		}
		StringBuilder ticket = new StringBuilder();
		for (int i = 0; i < 8; i++)
		{
			// Each character is one digest byte mod 36; for example, byte 156 gives index 12, so
			// M. This is unlike RACF's keyed algorithm.
			ticket.append(TICKET_CHARACTERS.charAt((digest[i] & 0xFF) % TICKET_CHARACTERS.length()));
		}
		return ticket.toString();
	}

	private static void check(String what, String id) throws IRRPassTicketGenerationException
	{
		if (id == null || id.isEmpty() || id.length() > 8)
		{
			throw new IRRPassTicketGenerationException("PassTicket generation failed: the " + what +
					" must be 1 to 8 characters, got " + (id == null ? "none" : "\"" + id + "\""));
		}
	}
}
