/*
 * Pairs a user id with a user type, both fixed at construction; Invalid is one shared instance
 * with id "-1" and type "Invalid".
 */
package dk.solrato.nm.commoncode.model;

public class LoginResult
{
	public static final LoginResult Invalid = new LoginResult("-1", "Invalid");
	
	private String userId;
	private String userType;
	
	public LoginResult(String userId, String userType)
	{
		this.userId = userId;
		this.userType = userType;
	}
	
	public final String getUserId()
	{
		return this.userId;
	}
	
	public final String getUserType()
	{
		return this.userType;
	}
}
