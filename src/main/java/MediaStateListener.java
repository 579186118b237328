/*
 * Player listener that prints a fixed console message for five event names: end of media, error,
 * stopped, started and closed. Every other event is ignored.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaStateListener implements PlayerListener {

	public final void playerUpdate(final Player player, final String event, final Object eventData) {
		if (event.equals("endOfMedia")) {
			System.out.println("\u7ed3\u675f");
		}
		if (event.equals("error")) {
			System.out.println("\u9519\u8bef");
		}
		if (event.equals("stopped")) {
			System.out.println("\u6682\u505c");
		}
		if (event.equals("started")) {
			System.out.println("\u5f00\u59cb");
		}
		if (event.equals("closed")) {
			System.out.println("\u5173\u95ed");
		}
	}
}
