package password.tuple;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/**
 * Game and dictionary operations on the current dictionary space. Its tuples all start with a tag:
 * ("ENTRY", word, definition) the dictionary, ("BAG", word) the words not yet played,
 * ("CURRENT_WORD", word), ("CURRENT_HINT", hint), ("AUDIENCE_HINT", hint), and the signals
 * ("RESET", time) and ("END", time), which are removed right after their write event.
 */
public class DictionarySpaceOperations {
	static final String ENTRY_TAG = "ENTRY";
	static final String BAG_TAG = "BAG";
	static final String CURRENT_WORD_TAG = "CURRENT_WORD";
	static final String CURRENT_HINT_TAG = "CURRENT_HINT";
	static final String AUDIENCE_HINT_TAG = "AUDIENCE_HINT";
	static final String RESET_TAG = "RESET";
	static final String END_TAG = "END";
	
	// snapshot of the dictionary taken by resetDictionary, handed out by readDictionary
	private Vector<Vector<String>> dictionary = new Vector<Vector<String>>();
	/**
	 * This is the index of the next snapshot entry that readDictionary hands out.
	 */
	private int dictionaryCursor = 0;
	
	DictionarySpaceOperations() {
		// the one instance is GameSet.dictionarySpaceOperations
	}
	
	/**
	 * Refreshes GameSet.getCurrentWord() from the space (null when no word is in play).
	 */
	public void readCurrentWord() {
		GameSet.setCurrentWord(readValue(CURRENT_WORD_TAG));
	}
	
	/**
	 * Refreshes GameSet.getCurrentHint() from the space (null when no hint was given).
	 */
	public void readCurrentHint() {
		GameSet.setCurrentHint(readValue(CURRENT_HINT_TAG));
	}
	
	/**
	 * Looks up the definition of the current word and gives it as the current hint, which reaches
	 * every player's new-hint event.
	 */
	public void readDictionaryHint() {
		String word = GameSet.getCurrentWord();
		TupleSpace ts = GameSet.getDictionaryTS();
		String def = null;
		if (word != null && ts != null) {
			try {
				// The Field template matches any definition. When no entry matches, read gives
				// null and the hint becomes null.
				Tuple entry = ts.read(new Tuple(ENTRY_TAG, word, new Field(String.class)));
				if (entry != null) {
					def = (String) entry.getField(2).getValue();
				}
			} catch (TupleSpaceException e) {
				error("readDictionaryHint", e);
			}
		}
		// The local hint is set even when it is null. Nothing is published then, so other players
		// keep the hint they had.
		GameSet.setCurrentHint(def);
		if (def != null) {
			// def can only be non-null when ts was non-null, so ts is usable here.
			publishHint(ts, def);
		}
	}
	
	/**
	 * Takes one pending audience hint, gives it as the current hint like a dictionary hint, and
	 * returns it; null when none is pending.
	 */
	public String getAudienceHint() {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return null;
		}
		String hint = null;
		try {
			// take removes the tuple, so each audience hint is given only once, one per call.
			Tuple t = ts.take(new Tuple(AUDIENCE_HINT_TAG, new Field(String.class)));
			if (t != null) {
				hint = (String) t.getField(1).getValue();
			}
		} catch (TupleSpaceException e) {
			error("getAudienceHint", e);
		}
		if (hint != null) {
			GameSet.setCurrentHint(hint);
			publishHint(ts, hint);
		}
		return hint;
	}
	
	public boolean performSendAudienceHint(String hint) {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return false;
		}
		try {
			ts.write(new Tuple(AUDIENCE_HINT_TAG, hint));
			return true;
		} catch (TupleSpaceException e) {
			error("performSendAudienceHint", e);
			return false;
		}
	}
	
	/**
	 * Ends the round in play and takes the next word from the bag as the current word; with the
	 * bag empty, the game ends instead.
	 */
	public void performGetNextWord() {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return;
		}
		try {
			// The round is cleared even when the bag is empty, so END follows with no word or hint
			// left in play.
			Tuple t = ts.take(new Tuple(BAG_TAG, new Field(String.class)));
			clearRound(ts);
			if (t == null) {
				signal(ts, END_TAG);
				return;
			}
			String word = (String) t.getField(1).getValue();
			// a refill racing with another one may have left the word twice in the bag
			ts.delete(new Tuple(BAG_TAG, word));
			// This write fires every player's new-word event. clearRound has already removed the
			// old word, so readValue finds only this one.
			ts.write(new Tuple(CURRENT_WORD_TAG, word));
		} catch (TupleSpaceException e) {
			error("performGetNextWord", e);
		}
	}
	
	/**
	 * Starts a new game: no word or hint in play, every word back in the bag, and the reset event
	 * for every player. The first word comes with Next.
	 */
	public void performResetGame() {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return;
		}
		try {
			// The order matters: clear the round, refill the bag, then signal. Players handling
			// RESET then find a full bag.
			clearRound(ts);
			refillBag(ts);
			signal(ts, RESET_TAG);
		} catch (TupleSpaceException e) {
			error("performResetGame", e);
		}
	}
	
	/**
	 * Opens the dictionary space of the configured type and puts every word of it back in the bag.
	 * Every player runs this on a dictionary change: each refill first empties the bag, so the
	 * last one leaves every word in it, and Next removes any duplicate.
	 */
	public void resetDicBag() {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return;
		}
		try {
			refillBag(ts);
		} catch (TupleSpaceException e) {
			error("resetDicBag", e);
		}
	}
	
	/**
	 * Adds an entry, replacing the definition of a word already there; a new word also goes into
	 * the bag.
	 */
	public void doAddDic(String word, String def) {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return;
		}
		try {
			// delete returns how many tuples it removed, so more than 0 means the word already
			// existed. A null definition is stored as "" to match the String-field templates.
			boolean known = ts.delete(new Tuple(ENTRY_TAG, word, new Field(String.class))) > 0;
			ts.write(new Tuple(ENTRY_TAG, word, (def == null) ? "" : def));
			if (!known) {
				ts.write(new Tuple(BAG_TAG, word));
			}
		} catch (TupleSpaceException e) {
			error("doAddDic", e);
		}
	}
	
	/**
	 * Takes a snapshot of the dictionary for readDictionary, starting from its first entry.
	 */
	public void resetDictionary() {
		// The old snapshot is dropped even if the space is unreachable. readDictionary then
		// returns empty at once.
		dictionary = new Vector<Vector<String>>();
		dictionaryCursor = 0;
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return;
		}
		try {
			// multiRead gives one tuple whose fields each hold one matching entry tuple.
			Tuple entries = ts.multiRead(new Tuple(ENTRY_TAG, new Field(String.class), new Field(String.class)));
			if (entries == null) {
				return;
			}
			for (int i = 0; i < entries.numberOfFields(); i++) {
				// Field 0 is the tag, field 1 the word and field 2 the definition.
				SuperTuple entry = (SuperTuple) entries.getField(i).getValue();
				Vector<String> v = new Vector<String>();
				v.add((String) entry.getField(1).getValue());
				v.add((String) entry.getField(2).getValue());
				dictionary.add(v);
			}
		} catch (TupleSpaceException e) {
			error("resetDictionary", e);
		}
	}
	
	/**
	 * Returns the next entry of the snapshot as [word, definition], or an empty Vector at the end.
	 */
	public Vector<String> readDictionary() {
		if (dictionaryCursor < dictionary.size()) {
			return dictionary.get(dictionaryCursor++);
		}
		// A new empty Vector marks the end. Callers stop on isEmpty.
		return new Vector<String>();
	}
	
	/**
	 * Empties the dictionary space: entries, bag and the round in play.
	 */
	public void clearDictionary() {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return;
		}
		try {
			ts.deleteAll();
		} catch (TupleSpaceException e) {
			error("clearDictionary", e);
		}
	}
	
	private String readValue(String tag) {
		TupleSpace ts = GameSet.getDictionaryTS();
		if (ts == null) {
			return null;
		}
		try {
			// read leaves the tuple in place. A missing tuple or a failed read both give null.
			Tuple t = ts.read(new Tuple(tag, new Field(String.class)));
			if (t != null) {
				return (String) t.getField(1).getValue();
			}
		} catch (TupleSpaceException e) {
			error("read " + tag, e);
		}
		return null;
	}
	
	private void publishHint(TupleSpace ts, String hint) {
		try {
			// The delete-then-write keeps a single hint tuple. The write fires the new-hint event
			// even when the text is unchanged.
			ts.delete(new Tuple(CURRENT_HINT_TAG, new Field(String.class)));
			ts.write(new Tuple(CURRENT_HINT_TAG, hint));
		} catch (TupleSpaceException e) {
			error("publishHint", e);
		}
	}
	
	/**
	 * Pending audience hints are dropped too, so they never carry over to the next word.
	 */
	private void clearRound(TupleSpace ts) throws TupleSpaceException {
		ts.delete(new Tuple(CURRENT_WORD_TAG, new Field(String.class)));
		ts.delete(new Tuple(CURRENT_HINT_TAG, new Field(String.class)));
		ts.delete(new Tuple(AUDIENCE_HINT_TAG, new Field(String.class)));
	}
	
	private void refillBag(TupleSpace ts) throws TupleSpaceException {
		// The bag is emptied first so a single refill never doubles a word.
		ts.delete(new Tuple(BAG_TAG, new Field(String.class)));
		Tuple entries = ts.multiRead(new Tuple(ENTRY_TAG, new Field(String.class), new Field(String.class)));
		if (entries == null) {
			return;
		}
		for (int i = 0; i < entries.numberOfFields(); i++) {
			SuperTuple entry = (SuperTuple) entries.getField(i).getValue();
			ts.write(new Tuple(BAG_TAG, (String) entry.getField(1).getValue()));
		}
	}
	
	/**
	 * Writes a signal tuple, whose write event is the message, and removes it again.
	 */
	static void signal(TupleSpace ts, String tag) throws TupleSpaceException {
		// The timestamp makes the tuple distinct, so delete(t) removes this signal and not one
		// written at another millisecond.
		Tuple t = new Tuple(tag, Long.valueOf(System.currentTimeMillis()));
		ts.write(t);
		ts.delete(t);
	}
	
	private void error(String where, TupleSpaceException e) {
		System.err.println("@DictionarySpaceOperations::" + where);
		System.err.println(e.getMessage());
	}
}
