package password.player;

import org.eclipse.swt.widgets.Display;

import password.tuple.GameSet;

public class PasswordGame {

	private static UIPlayerForm form = null;
	private static Display display = null;
	private final static boolean _CLEAN_START_DEBUG_ONLY_ = false;
	
	public static UIPlayerForm getForm() {
		return form;
	}
	
	public static Display getDisplay() {
		return display;
	}
	
	private static void cleanStart() {
	}
	
	private static int serverSetUp (ConfigFileHandler confFileHandler) {		
		int formResult;
		// check if conf file exists.
		boolean fileExists = confFileHandler.doesConfFileExist();
		UIServerSetupForm serverForm = new UIServerSetupForm(display);
		// setup the default server address
		if (fileExists == true) {
			confFileHandler.readFromConfFile();
			serverForm.setServerAddress (confFileHandler.getServerAddress());
			formResult = serverForm.run();
		} else {
			serverForm.setServerAddress("Please, type in a server address here!");
			formResult = serverForm.run();
		}
		return formResult;
	}
	
	private static int processServerConnectionResult (ConfigFileHandler confFileHandler, int serverSetUpResult) {
		// 0 ends the process with status 0, 1 continues, and any other value ends it with status
		// 1.
		switch (serverSetUpResult) {
		case 0:
			System.out.println("NORMAL_TERMINATION: User Exit");
			System.exit(0);
			break;
			
		case 1:// MEANS we have connected to default server.
			// In this phase, configuration option should be set.
			if (confFileHandler.readFromTupleSpace() == false) { // retrieval fails
				serverSetUpResult = new UIGameModeSetupForm(display).run();
				
			} else {
				confFileHandler.setDefaultFeatures();
			}
			break;
			
		default: 
			System.out.println("ABNORMAL_TERMINATION: Should not happen");
			System.exit(1);
			break;
		} // end of Switch 	
		return serverSetUpResult;
	}

	private static void checkDictionaryBagStatus () {
		// Only 1 counts as connected; every other value ends the process.
		if (ServerConnectionHandler.connectDictionary() != 1) {
			System.err.println("Could not connect to dictionary.");
			System.exit(1);
		}
	}
	
	private static void processCommandLineInputParameters (String[] args) {
		// -monitor (show and log every game event) or -ping (send pings): that window, then exit
		if (args.length > 0 && (args[0].equals("-monitor") || args[0].equals("-ping"))) {
			MonitorForm monitor = new MonitorForm(display);
			monitor.setPing(args[0].equals("-ping"));
			form = monitor;
			System.exit(monitor.run());
		}
	}
	
	public static void main (String[] args) {
		UIPWDWindowForm.setPlatformSpecificGUIsettings();
		cleanStart();
		display = new Display ();		
		// server set up	
		ConfigFileHandler confFileHandler = ConfigFileHandler.getInstance ();
		int serverSetUpResult = serverSetUp(confFileHandler);			
		serverSetUpResult = processServerConnectionResult (confFileHandler, serverSetUpResult);
		checkDictionaryBagStatus();	
		// Callbacks are registered only after the dictionary connection has been confirmed.
		GameSet.registerCallBacks();
		processCommandLineInputParameters (args);
		do {
			// 1 is presenter, 2 is guesser and 3 is audience; any other value ends the process.
			switch (confFileHandler.getUserType()) {
				case 1 :
					form = new UIPresenterForm (display);
					serverSetUpResult = form.run();
					break;
				case 2 :	
					form = new UIGuesserForm (display);
					serverSetUpResult = form.run();
					break;
				case 3 :
					form = new UIAudienceForm  (display);
					serverSetUpResult = form.run();
					break;
				default: {
					System.err.println("Invalid UserType - terminating the program. " +
							"UserType is " + confFileHandler.getUserType());
					System.exit(1);
				}
			}
			form = null;
			// the above forms go through the full circle. If one of the below
			// situation is filled, it signifies user's request
			if (serverSetUpResult == 3) {
				new UserTypeSetupForm(display).run();
			}
			if (serverSetUpResult == 4) {
				new UIGameModeSetupForm(display).run();
			}
				
		} while (serverSetUpResult != 0);
		
		// write config data to the tuple space and the conf file
		confFileHandler.writeToTupleSpace();
		confFileHandler.writeToConfFile();
		
		display.dispose();
		
	}

}
