public final class FlagParser
{
	/**
	 * Reads an on/off application property: an absent property (null) is off; "1", "true" and
	 * "yes" in any case are on, anything else is off.
	 */
	public static boolean parseFlag( String value )
	{
		if( value == null )
		{
			return false;
		}
		// "TRUE" and "Yes" match after lower-casing; spaces are not trimmed.
		value = value.toLowerCase();
		return value.equals( "1" ) || value.equals( "true" ) || value.equals( "yes" );
	}
}
