// Part of the stand-in server (see StandInServer): the chance feed and topics.
package standin;

public class Chances {

	public static void register(final StandInServer s) {
	}
}
