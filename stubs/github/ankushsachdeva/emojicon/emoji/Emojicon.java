/*
 * Stand-in for the emojicon library (github.ankushsachdeva.emojicon, Emojicon): one emoji, kept
 * as the text it stands for.
 */
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

	private final String emoji;

	private Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return emoji;
	}
}
