package dk.solrato.nm.commoncode.util;

import dk.solrato.nm.commoncode.model.AssignmentStatus;

public class Strings
{
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
	
	/**
	 * The Danish text of a status, as AssignmentFragment's status menu labels it. Processing reads
	 * "I dialog" for craftsmen (user type "2") and "Kommende" for others.
	 */
	public static String assignmentStatusToString(AssignmentStatus status, String userType)
	{
		switch (status) {
		case New:
			return "Ny opgave";
		case MadeOffer:
			return "Tilbud er sendt";
		case Processing:
			return String.valueOf(2).equals(userType) ? "I dialog" : "Kommende";
		case Rejected:
			return "Vandt ikke opgaven";
		case Closed:
			return "Opgaven er udført";
		case WonAssignment:
			return "Vandt Opgaven";
		default:
			return "Afventer";
		}
	}
}
