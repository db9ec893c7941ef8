package password.player;

/**
 * Makes hints from the word alone, six per game (one for each of the audience's hint buttons).
 * The hints for a word grow step by step: first its length, then its letters shown one more
 * at a time from the front ("a p _ _ _"), never the whole word. A different word starts again at
 * its length; resetHintSystem gives back all six hints.
 */
public class HintGenerator {
	private static final int MAX_HINTS = 6;
	
	private static HintGenerator hintGenerator = null;
	
	private int hintsGiven = 0;     // in this game
	private int wordLevel = 0;      // hints given for lastWord
	private String lastWord = null;
	
	private HintGenerator() {
		// use getHintGenerator()
	}
	
	public static synchronized HintGenerator getHintGenerator() {
		if (hintGenerator == null) {
			hintGenerator = new HintGenerator();
		}
		return hintGenerator;
	}
	
	public String getHint(String word) {
		// word must not be null, since equals is called on it. A word equal to the last one keeps
		// its level.
		if (!word.equals(lastWord)) {
			lastWord = word;
			wordLevel = 0;
		}
		// getHint itself never checks MAX_HINTS, so callers are the ones to ask moreHint first.
		hintsGiven++;
		wordLevel++;
		int length = word.length();
		if (wordLevel == 1) {
			return "The word has " + length + " letters.";
		}
		// Letters shown are one fewer than the hint count, capped at one below the length. For
		// "apple", the second hint is "a _ _ _ _" and the fifth and later hints are "a p p l _". A
		// one-letter word always shows just "_".
		int shown = Math.min(wordLevel - 1, length - 1);
		StringBuilder hint = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				hint.append(' ');
			}
			hint.append(i < shown ? word.charAt(i) : '_');
		}
		return hint.toString();
	}
	
	/**
	 * True while this game has a hint left.
	 */
	public boolean moreHint() {
		return hintsGiven < MAX_HINTS;
	}
	
	public void resetHintSystem() {
		hintsGiven = 0;
		wordLevel = 0;
		lastWord = null;
	}
}
