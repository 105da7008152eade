// Part of the stand-in server (see StandInServer): the watch list and stock search.
package standin;

public class Stocks {

	public static void register(final StandInServer s) {
	}
}
