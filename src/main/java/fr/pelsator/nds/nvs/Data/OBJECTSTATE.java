/*
 * Translates numeric host and service state codes, and VirtualElement.VeState values, into
 * OBJECTSTATE constants or matching display text. Host and service codes use separate constant
 * sets, and every switch has a default, so no input falls through unmapped.
 */
package fr.pelsator.nds.nvs.Data;

public enum OBJECTSTATE
{
	UP, DOWN, UNREACHABLE, OK, WARNING, CRITICAL, UNKNOWN, ;	 
	
	/**
	 * Codes 1 and 2 both give DOWN. Code 3 and every other value give UNREACHABLE.
	 */
	public static OBJECTSTATE getStateForNagiosHost(int state)
    {
        switch (state)
        {
        case 0:
            return UP;
        case 1:
            return DOWN;
        case 2: 
        	return DOWN;
        case 3: 
        	return UNREACHABLE;
        default:
            return UNREACHABLE;
        }
    }
	
	/**
	 * Code 3 and any value outside 0..3 both give UNKNOWN, so an out-of-range code cannot be told
	 * apart from a real unknown.
	 */
	public static OBJECTSTATE getStateForNagiosService(int state)
    {
        switch (state)
        {
        case 0:
            return OK;
        case 1:
            return WARNING;
        case 2: 
        	return CRITICAL;
        case 3:
        	return UNKNOWN;
		default:
			return UNKNOWN;
        }
    }
		 
	/**
	 * Returns text that matches getStateForNagiosHost for every input: 0 gives "UP", 1 or 2 gives
	 * "DOWN", anything else gives "UNREACHABLE".
	 */
	public static String getTextForNagiosHost(int state)
    {
        switch (state)
        {
        case 0:
            return "UP";
        case 1:
        case 2:
        	return "DOWN";
        default:
            return "UNREACHABLE";
        }
    }
	 
	/**
	 * Matches getStateForNagiosService code for code: 3 and any unmapped value both give
	 * "UNKNOWN".
	 */
	public static String getTextForNagiosService(int state)
    {
        switch (state)
        {
        case 0:
            return "OK";
        case 1:
            return "WARNING";
        case 2: 
        	return "CRITICAL";
		default:
			return "UNKNOWN";
        }
    }
	
	/**
	 * A switch on an enum throws NullPointerException when state is null. VeState.UNKNOWN reaches
	 * the default branch.
	 */
	public static OBJECTSTATE getStateForVeState(VirtualElement.VeState state)
    {
        switch (state)
        {
        case OK:
            return OK;
        case WARNING:
            return WARNING;
        case CRITICAL:
        	return CRITICAL;
		default:
			return UNKNOWN;
        }
    }
		 
	/**
	 * Produces the same names as getStateForVeState for each VeState. A null state throws
	 * NullPointerException.
	 */
	public static String getTextForVeState(VirtualElement.VeState state)
    {
        switch (state)
        {
        case OK:
            return "OK";
        case WARNING:
            return "WARNING";
        case CRITICAL:
        	return "CRITICAL";
		default:
			return "UNKNOWN";
        }
    }
}
