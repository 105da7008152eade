// Part of the stand-in server (see StandInServer): private messages, contacts, followers and user search.
package standin;

public class Messages {

	public static void register(final StandInServer s) {
	}
}
