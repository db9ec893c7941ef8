package password.tuple;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import password.player.ConfigFileHandler;

/**
 * Messages to every player through the configuration space: ("DICTIONARY_CHANGE", dictionary
 * name) and ("PING", time). Each is written for its write event and removed right after.
 */
public class ConfSpaceOperations {
	static final String DICTIONARY_CHANGE_TAG = "DICTIONARY_CHANGE";
	static final String PING_TAG = "PING";
	
	ConfSpaceOperations() {
		// the one instance is GameSet.confSpaceOperations
	}
	
	/**
	 * Tells every player that the dictionary is now dicName. This client's configuration is
	 * shared first, so the players that read it on the event find the new choice.
	 */
	public void doChangeDictionary(String dicName) {
		TupleSpace ts = GameSet.getConfigurationTS();
		// With no reachable space, the change is silently not announced.
		if (ts == null) {
			return;
		}
		ConfigFileHandler.getInstance().writeToTupleSpace();
		try {
			Tuple t = new Tuple(DICTIONARY_CHANGE_TAG, dicName);
			ts.write(t);
			// The write event alone carries the message. Deleting the tuple right away keeps such
			// tuples from piling up, and a later registration never sees an old change.
			ts.delete(t);
		} catch (TupleSpaceException e) {
			System.err.println("@ConfSpaceOperations::doChangeDictionary");
			System.err.println(e.getMessage());
		}
	}
	
	public void triggerPingCB() {
		TupleSpace ts = GameSet.getConfigurationTS();
		if (ts == null) {
			return;
		}
		try {
			// The timestamp makes each ping a distinct tuple.
			DictionarySpaceOperations.signal(ts, PING_TAG);
		} catch (TupleSpaceException e) {
			System.err.println("@ConfSpaceOperations::triggerPingCB");
			System.err.println(e.getMessage());
		}
	}
}
