// Part of the stand-in server (see StandInServer): stock pages, intraday and K-line data.
package standin;

public class Company {

	public static void register(final StandInServer s) {
	}
}
