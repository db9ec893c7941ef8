package password.player;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import password.tuple.GameSet;

/**
 * Single shared configuration of this client. The server address and the user type are kept only
 * in the local conf file; the game mode and the dictionary choice are also shared with every
 * player through one CONFIG tuple in the configuration space. The two feature flags are not
 * stored: setDefaultFeatures derives them from the game mode.
 */
public class ConfigFileHandler {
	/* conf file, in the working directory like the monitor's password.log */
	private static final String CONF_FILE_NAME = "password.conf";
	
	private static final String SERVER_ADDRESS_KEY = "serverAddress";
	private static final String USER_TYPE_KEY = "userType";
	private static final String GAME_MODE_KEY = "gameMode";
	private static final String DICTIONARY_TYPE_KEY = "dictionaryType";
	private static final String CUSTOM_DIC_NAME_KEY = "customDicName";
	
	/* tag of the configuration tuple: ("CONFIG", gameMode, dictionaryType, customDicName) */
	private static final String CONFIG_TAG = "CONFIG";
	
	private static ConfigFileHandler instance = null;
	
	private String serverAddress = "localhost";
	private int userType = 1;        // 1 presenter, 2 guesser, 3 audience
	private int gameMode = 1;        // 1 classroom, 2 competition
	private int dictionaryType = 1;  // 0 none, 1 EasyDic, 2 IntDic, 3 AdvDic, 4 custom
	private String customDicName = "";
	
	private boolean enablePresenterHint = true;
	private boolean addToDictionary = true;
	
	private ConfigFileHandler() {
		// use getInstance()
	}
	
	/**
	 * Synchronized so that two threads cannot create two instances.
	 */
	public static synchronized ConfigFileHandler getInstance() {
		if (instance == null) {
			instance = new ConfigFileHandler();
		}
		return instance;
	}
	
	public boolean doesConfFileExist() {
		// A directory of that name does not count.
		return new File(CONF_FILE_NAME).isFile();
	}
	
	/**
	 * Missing or unreadable keys keep their current values.
	 */
	public void readFromConfFile() {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(CONF_FILE_NAME);
			props.load(in);
		} catch (IOException e) {
			System.err.println("@ConfigFileHandler::readFromConfFile");
			System.err.println(e.getMessage());
			// On a read failure, every value stays unchanged.
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
		// Set through the setter, so the address is trimmed.
		setServerAddress(props.getProperty(SERVER_ADDRESS_KEY, serverAddress));
		// A non-numeric value keeps the current one. There is no range check, so a userType of 7
		// is kept.
		userType = parseInt(props.getProperty(USER_TYPE_KEY), userType);
		gameMode = parseInt(props.getProperty(GAME_MODE_KEY), gameMode);
		dictionaryType = parseInt(props.getProperty(DICTIONARY_TYPE_KEY), dictionaryType);
		setCustomDicName(props.getProperty(CUSTOM_DIC_NAME_KEY, customDicName));
	}
	
	public void writeToConfFile() {
		Properties props = new Properties();
		// Properties refuses null values, and the setters keep both strings non-null.
		props.setProperty(SERVER_ADDRESS_KEY, serverAddress);
		props.setProperty(USER_TYPE_KEY, Integer.toString(userType));
		props.setProperty(GAME_MODE_KEY, Integer.toString(gameMode));
		props.setProperty(DICTIONARY_TYPE_KEY, Integer.toString(dictionaryType));
		props.setProperty(CUSTOM_DIC_NAME_KEY, customDicName);
		OutputStream out = null;
		try {
			// Replaces the whole file.
			out = new FileOutputStream(CONF_FILE_NAME);
			props.store(out, "Password game configuration");
		} catch (IOException e) {
			System.err.println("@ConfigFileHandler::writeToConfFile");
			System.err.println(e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
	
	/**
	 * Reads (does not take) the shared configuration tuple. Returns false when the configuration
	 * space cannot be reached or holds no configuration yet, or one that names no dictionary.
	 */
	public boolean readFromTupleSpace() {
		TupleSpace conf = GameSet.getConfigurationTS();
		if (conf == null) {
			return false;
		}
		try {
			// read leaves the tuple in the space for the other players. The typed fields match any
			// values, and null means there is no tuple.
			Tuple t = conf.read(new Tuple(CONFIG_TAG, new Field(Integer.class), new Field(Integer.class), new Field(String.class)));
			if (t == null) {
				return false;
			}
			// Field 0 is the tag; fields 1 to 3 are the values.
			gameMode = ((Integer) t.getField(1).getValue()).intValue();
			dictionaryType = ((Integer) t.getField(2).getValue()).intValue();
			setCustomDicName((String) t.getField(3).getValue());
			// The values read are kept even when this returns false.
			return GameSet.getDictionaryName() != null;
		} catch (TupleSpaceException e) {
			System.err.println("@ConfigFileHandler::readFromTupleSpace");
			System.err.println(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Replaces the single shared configuration tuple with this client's values.
	 */
	public void writeToTupleSpace() {
		TupleSpace conf = GameSet.getConfigurationTS();
		if (conf == null) {
			return;
		}
		try {
			// Deleted before writing, so this client leaves one CONFIG tuple. Between the two
			// calls, a reader finds none.
			conf.delete(new Tuple(CONFIG_TAG, new Field(Integer.class), new Field(Integer.class), new Field(String.class)));
			conf.write(new Tuple(CONFIG_TAG, Integer.valueOf(gameMode), Integer.valueOf(dictionaryType),
					customDicName));
		} catch (TupleSpaceException e) {
			System.err.println("@ConfigFileHandler::writeToTupleSpace");
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Classroom mode lets the presenter ask for hints and add words to the dictionary; the
	 * competition mode allows neither.
	 */
	public void setDefaultFeatures() {
		// Any mode other than 2 counts as classroom, including values out of range.
		boolean classroom = (gameMode != 2);
		enablePresenterHint = classroom;
		addToDictionary = classroom;
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	
	public void setServerAddress(String serverAddress) {
		this.serverAddress = (serverAddress == null) ? "" : serverAddress.trim();
	}
	
	public int getUserType() {
		return userType;
	}
	
	public void setUserType(int userType) {
		this.userType = userType;
	}
	
	public int getGameMode() {
		return gameMode;
	}
	
	public void setGameMode(int gameMode) {
		this.gameMode = gameMode;
	}
	
	public int getDictionaryType() {
		return dictionaryType;
	}
	
	public void setDictionaryType(int dictionaryType) {
		this.dictionaryType = dictionaryType;
	}
	
	public String getCustomDicName() {
		return customDicName;
	}
	
	public void setCustomDicName(String customDicName) {
		this.customDicName = (customDicName == null) ? "" : customDicName;
	}
	
	public boolean isEnablePresenterHint() {
		return enablePresenterHint;
	}
	
	public boolean isAddToDictionary() {
		return addToDictionary;
	}
	
	private static int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Surrounding spaces are accepted, e.g. " 2 " gives 2.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
