package password.tuple;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

import password.player.ConfigFileHandler;

/**
 * Static facade over the two tuple spaces of the game, both on the server named by
 * ConfigFileHandler.getServerAddress() ("host" or "host:port"):
 * the configuration space PasswordConf, shared by every player, and the dictionary space named by
 * the configured dictionary type (EasyDic, IntDic, AdvDic or the custom name). Spaces are opened
 * lazily on first use and reopened when the address or the dictionary changes; every operation
 * returns null, false or nothing when its space cannot be reached. It also keeps this client's
 * copy of the current word and hint, which the read operations refresh.
 */
public class GameSet {
	/**
	 * Both instances are created when the class is initialised.
	 */
	public static final DictionarySpaceOperations dictionarySpaceOperations = new DictionarySpaceOperations();
	public static final ConfSpaceOperations confSpaceOperations = new ConfSpaceOperations();
	
	static final String CONF_SPACE_NAME = "PasswordConf";
	
	private static TupleSpace confTS = null;
	private static String confTSAddress = null;
	
	private static TupleSpace dicTS = null;
	private static String dicTSName = null;
	private static String dicTSAddress = null;
	
	/**
	 * These are volatile because callbacks and the UI may read and write them on different
	 * threads.
	 */
	private static volatile String currentWord = null;
	private static volatile String currentHint = null;
	
	// registered callbacks: the space each one was registered on and its sequence number
	private static final Vector<TupleSpace> callBackSpaces = new Vector<TupleSpace>();
	/**
	 * This list runs parallel to callBackSpaces: index i in both belongs to one registration. add
	 * and clear keep them the same length.
	 */
	private static final Vector<Integer> callBackSeqs = new Vector<Integer>();
	
	private GameSet() {
		// static members only
	}
	
	/**
	 * Returns the configuration space on the configured server, connecting when the address has
	 * changed since the last call; null when it cannot be reached (not cached).
	 */
	public static synchronized TupleSpace getConfigurationTS() {
		String address = ConfigFileHandler.getInstance().getServerAddress();
		// The address is compared on every call, so a changed server address reconnects.
		// getServerAddress must not return null.
		if (confTS != null && address.equals(confTSAddress)) {
			return confTS;
		}
		try {
			confTS = new TupleSpace(CONF_SPACE_NAME, address);
			confTSAddress = address;
		} catch (TupleSpaceException e) {
			System.err.println("@GameSet::getConfigurationTS - could not reach " + address);
			System.err.println(e.getMessage());
			// A failure is not cached, so the next call tries again.
			confTS = null;
			confTSAddress = null;
		}
		return confTS;
	}
	
	/**
	 * Returns the dictionary space of the configured type on the configured server; null when no
	 * dictionary is chosen or it cannot be reached. When the dictionary has changed and callbacks
	 * are registered, they move to the new space.
	 */
	public static synchronized TupleSpace getDictionaryTS() {
		String name = getDictionaryName();
		if (name == null) {
			return null;
		}
		String address = ConfigFileHandler.getInstance().getServerAddress();
		if (dicTS != null && name.equals(dicTSName) && address.equals(dicTSAddress)) {
			return dicTS;
		}
		try {
			dicTS = new TupleSpace(name, address);
			dicTSName = name;
			dicTSAddress = address;
		} catch (TupleSpaceException e) {
			System.err.println("@GameSet::getDictionaryTS - could not open " + name + " on " + address);
			System.err.println(e.getMessage());
			// The old space stays cached but is not returned while the configuration names
			// another. The next call retries.
			return null;
		}
		// registerCallBacks calls this method again. The cache fields are already set at that
		// point, so it returns dicTS without recursing.
		if (!callBackSeqs.isEmpty()) {
			registerCallBacks();
		}
		return dicTS;
	}
	
	/**
	 * The same mapping as the game mode form: 1 EasyDic, 2 IntDic, 3 AdvDic, 4 the custom name;
	 * null when the configuration names no dictionary.
	 */
	public static String getDictionaryName() {
		ConfigFileHandler conf = ConfigFileHandler.getInstance();
		switch (conf.getDictionaryType()) {
			case 1:
				return "EasyDic";
			case 2:
				return "IntDic";
			case 3:
				return "AdvDic";
			case 4:
				// getCustomDicName must not return null. A blank name counts as no dictionary.
				if (conf.getCustomDicName().trim().equals("")) {
					return null;
				}
				return conf.getCustomDicName();
			default:
				return null;
		}
	}
	
	/**
	 * Registers the game events of this client: new word, new hint, reset and end of game on the
	 * dictionary space, dictionary change and ping on the configuration space. Earlier
	 * registrations are removed first.
	 */
	public static synchronized void registerCallBacks() {
		// Old registrations are removed first so that no event fires twice.
		deregisterCallBacks();
		TupleSpace dic = getDictionaryTS();
		if (dic != null) {
			register(dic, DictionarySpaceOperations.CURRENT_WORD_TAG, String.class, new Callback_GotNewWord());
			register(dic, DictionarySpaceOperations.CURRENT_HINT_TAG, String.class, new Callback_GotNewHint());
			register(dic, DictionarySpaceOperations.RESET_TAG, Long.class, new Callback_ResetGame());
			register(dic, DictionarySpaceOperations.END_TAG, Long.class, new Callback_EndGame());
		}
		TupleSpace conf = getConfigurationTS();
		if (conf != null) {
			register(conf, ConfSpaceOperations.DICTIONARY_CHANGE_TAG, String.class, new Callback_DictionaryChange());
			register(conf, ConfSpaceOperations.PING_TAG, Long.class, new Callback_Ping());
		}
	}
	
	private static void register(TupleSpace ts, String tag, Class<?> type, Callback cb) {
		try {
			// The returned sequence number is what eventDeRegister needs. A failed registration is
			// not recorded.
			int seq = ts.eventRegister("Write", new Tuple(tag, new Field(type)), cb);
			callBackSpaces.add(ts);
			callBackSeqs.add(Integer.valueOf(seq));
		} catch (TupleSpaceException e) {
			System.err.println("@GameSet::registerCallBacks - " + tag);
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Removes each registration on the space it was made on, one by one (sequence 0 would drop
	 * every callback of the connection).
	 */
	public static synchronized void deregisterCallBacks() {
		for (int i = 0; i < callBackSeqs.size(); i++) {
			try {
				callBackSpaces.get(i).eventDeRegister(callBackSeqs.get(i).intValue());
			} catch (TupleSpaceException e) {
				System.err.println("@GameSet::deregisterCallBacks");
				System.err.println(e.getMessage());
			}
		}
		// The lists are cleared even when some deregistrations failed.
		callBackSpaces.clear();
		callBackSeqs.clear();
	}
	
	public static String getCurrentWord() {
		return currentWord;
	}
	
	public static void setCurrentWord(String word) {
		currentWord = word;
	}
	
	public static String getCurrentHint() {
		return currentHint;
	}
	
	public static void setCurrentHint(String hint) {
		currentHint = hint;
	}
}
