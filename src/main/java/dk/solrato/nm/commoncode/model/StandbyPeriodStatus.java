package dk.solrato.nm.commoncode.model;

/**
 * Why a craftsman is on standby. The constant name is the cause MAPI is sent and shown as it is.
 */
public enum StandbyPeriodStatus
{
	Ferie,
	Sygdom,
	Travlhed
}
