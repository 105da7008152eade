// Part of the stand-in server (see StandInServer): the simulated stock game and following traders.
package standin;

public class Game {

	public static void register(final StandInServer s) {
	}
}
