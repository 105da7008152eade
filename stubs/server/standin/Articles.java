// Part of the stand-in server (see StandInServer): articles, comments, favorites and reports.
package standin;

public class Articles {

	public static void register(final StandInServer s) {
	}
}
