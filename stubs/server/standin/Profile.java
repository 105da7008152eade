// Part of the stand-in server (see StandInServer): profile, bindings, password, version and web pages.
package standin;

public class Profile {

	public static void register(final StandInServer s) {
	}
}
