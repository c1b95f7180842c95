package dk.solrato.nm.commoncode.model;

/**
 * The signed-in user's account, as MAPI's GetAccountInfo and GetRequesterAccountInfo give it.
 */
public class UserModel
{
	private String Name;
	private String Email;
	private String Telephone;
}
