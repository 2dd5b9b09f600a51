/*
 * Holds the help screen text, one string per display line. Nine empty strings come before the
 * first line of text, and the remaining empty strings separate the paragraphs and the list of
 * control keys.
 */
package TaldaRo;

public class HelpText
{
	// Static fields
    public static final String[] lines = new String[] {
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"The objective of",
    	"SAHARA DIG",
    	"is to collect",
    	"treasures",
    	"",
    	"You can place and",
    	"remove blue blocks",
    	"to maneuver",
    	"through the level",
    	"",
    	"Enemies can be",
    	"killed with",
    	"fireballs",
    	"",
    	"To advance to the",
    	"next level you must",
    	"collect the key and",
    	"then find the door",
    	"",
    	"",
    	"Control keys:",
    	"",
    	"1,2,3 - Jumps",
    	"4 - Left",
    	"6 - Right",
    	"5,8 - Blocks",
    	"0 - Fireball",
    	"",
    	"",
    	"Good luck!",
    };
}
