/*
 * Shows game events in one large text box and logs each shown event, stamped with the current date
 * and time, to a file. In ping mode it shows no game events; while the window is idle it triggers
 * a ping callback through the configuration space, then waits about three seconds. Every event
 * handler except pingEvent returns at once in ping mode; otherwise each sets the text box and then
 * calls writeToFile. run must be called first, since it creates both the writer and the text box
 * the handlers use, and it flushes and closes the writer after the window is disposed.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import password.tuple.GameSet;

public class MonitorForm  extends UIPlayerForm {
	
	/**
	 * When true the window is in ping mode: game event handlers do nothing, the log file is opened
	 * for appending rather than truncated, and the idle loop sends pings.
	 */
	private boolean shouldIPing = false;
	
	private Text eventText;
	
	String windowTitle; 	// Title of the window
	
	/**
	 * Static, so every instance shares it and the alternation of pingEvent carries over between
	 * windows; true means the next call shows "Ping".
	 */
	static boolean toggle = true;
	
	@Override
	protected void addShellWindowButtons(Shell shell){
		//nothing
	}
	
	private MonitorForm () {
		super (null);
	}
	
	public MonitorForm (Display display) {
		super (display);
		setWindowTitle("Monitor Form");
	}
	
	public void setPing(boolean val){
		this.shouldIPing = val;
	}
	
	String filename = "password.log";
	BufferedWriter out = null;
	
	/**
	 * Writes two lines per event: the date, then the text box content, which may itself span
	 * several lines. Any write failure ends the process with status 1. The writer is buffered, so
	 * entries may reach the file only when run flushes on exit.
	 */
	private void writeToFile() {
		try {
			out.write((new Date()).toString());
			out.newLine();
			out.write(eventText.getText());
			out.newLine();
		} catch (IOException e) {
			System.err.println("IOException - " + e.getMessage());
			System.err.println("IOException - " + e.getStackTrace());
			System.exit(1);
		}
	}
	
	/**
	 * Reads the current word through the dictionary space operations and then takes it from
	 * GameSet; a null word is still logged, as an error line.
	 */
	public void newWordEvent () {
		if (shouldIPing)
			return;
		GameSet.dictionarySpaceOperations.readCurrentWord () ;
		String word = GameSet.getCurrentWord();
		if (word != null)
			eventText.setText("Presenter got a new word\r\n" + word);
		else
			eventText.setText("ERROR - WORD is null");
		writeToFile();
	}
	
	public void newHintEvent () {
		if (shouldIPing)
			return;
		GameSet.dictionarySpaceOperations.readCurrentHint () ;
		String hint = GameSet.getCurrentHint();
		if (hint != null)
			eventText.setText("Guesser got a new hint\r\n" + hint);
		else
			eventText.setText("ERROR - HINT is null");
		writeToFile();
	}
	
	// handler for dictionary switch
	public void dictionaryChangeEvent () {
		if (shouldIPing)
			return;
		eventText.setText("Dictionary Change Event\r\n") ;
		writeToFile();
	}
	
	public void endGameEvent() {
		if (shouldIPing)
			return;
		eventText.setText("End of dictionary\r\n") ;
		writeToFile();
	}
	public void resetGameEvent () {
		if (shouldIPing)
			return;
		eventText.setText("Reset Event\r\n") ;
		writeToFile();
	}
	
	/**
	 * Alternates the display between "Ping" and "...", so two calls in a row bring it back to
	 * where it started; it also runs in ping mode and writes nothing to the log.
	 */
	public void pingEvent() {
		if (toggle) {
			eventText.setText("Ping");
			toggle = false;
		}
		else {
			eventText.setText("...");
			toggle = true;
		}
	}
	
	public int run () {
		final Shell shell = new Shell (display);
		SWTResourceManager.registerResourceUser(shell);
		try {
			// The monitor truncates the log on every run; the ping window, which never logs,
			// appends so it leaves a monitor's log as it is. The writer must exist before the loop
			// starts, because event handlers write to it.
			out = new BufferedWriter(new FileWriter(filename, shouldIPing));
		} catch (IOException e) {
			System.err.println("IOException - " + e.getMessage());
			System.err.println("IOException - " + e.getStackTrace());
			System.exit(1);
		}
		if (shouldIPing)
			shell.setText("Ping");
		else
			shell.setText("Monitor");
		shell.setSize(500, 520);
		
		
		eventText = new Text(shell, SWT.MULTI | SWT.WRAP);
	    eventText.setText("...");
	    eventText.setBounds(20, 20, 450, 450);
	    eventText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE + 10, COMPONENT_TXT_BOLD, false, false));
		
		
		shell.open ();
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				// A ping is sent only when readAndDispatch found no pending event.
				if (shouldIPing) {
					GameSet.confSpaceOperations.triggerPingCB();
				}
				display.sleep();
				// ping mode: wait between pings
				if (shouldIPing) {
					// Blocks the UI thread for three seconds after each wake-up, so in ping mode
					// input is handled with up to that delay.
					try {
                        Thread.sleep(3 * 1000);
                    } catch (Exception e) {
                    	System.err.println("Ping Thread Error - " + e.getMessage());
            			System.err.println("Ping Thread Error - " + e.getStackTrace());
            			System.exit(1);
                    }
				}
			}
		}
		shell.dispose ();
		// Flushing before close puts any still-buffered events into the file.
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			System.err.println("IOException - " + e.getMessage());
			System.err.println("IOException - " + e.getStackTrace());
			System.exit(1);
		}
		
		return 0;
	}
}
