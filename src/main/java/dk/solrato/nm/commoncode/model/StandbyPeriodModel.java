/*
 * Has getters only. Nothing here checks that Start comes before Stop, and either date or Cause may
 * be null.
 */
package dk.solrato.nm.commoncode.model;

import java.util.Date;

/**
 * A craftsman's standby period, from Start to Stop.
 */
public class StandbyPeriodModel
{
	private int Id;
	
	private Date Start;
	private Date Stop;
	
	private StandbyPeriodStatus Cause;
	
	public int getId()
	{
		return Id;
	}
	
	public Date getStart()
	{
		return Start;
	}
	
	public Date getStop()
	{
		return Stop;
	}
	
	public StandbyPeriodStatus getCause()
	{
		return Cause;
	}
}
