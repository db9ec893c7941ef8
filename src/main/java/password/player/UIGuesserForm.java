/*
 * Shows the guesser whether a word is in play and the latest hint, but never the word itself. run
 * builds the shell, the two read-only boxes with their labels and the logo, fills them from the
 * dictionary space, and then runs the SWT loop until the window closes. The event handlers are
 * driven by game callbacks: each refreshes GameSet's copy of the word or hint and rewrites the
 * boxes. A dictionary change reloads the configuration and then moves the bag, the callbacks and
 * the hint counter onto the new dictionary.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import password.tuple.GameSet;

/**
 * Guesser window: the guesser never sees the word, only whether one is in play, and the hints
 * given for it. It has no game buttons of its own; everything it shows comes from the game events.
 * Every handler writes to widgets through null-checked setters, as the presenter's does.
 */
public class UIGuesserForm extends UIPlayerForm {
	/*Constants*/
	private static final String EMPTY_STRING = "";
	private static final String NOT_AVAILABLE_WORD_TXT = "No Available Word";
	private static final String NOT_AVAILABLE_HINT_TXT = "No Available Hint";
	private static final String WORD_IN_PLAY_TXT = "Guess the word!";
	private static final String END_OF_GAME_TXT = "There is no more word left in the dictionary.";
	
	/*Widgets*/
	private Label wordStatusLabel;
	private Label hintLabel;
	private Text wordStatusText;
	private Text hintText;
	
	/*Images*/
	private ImageData logoImgData = null;
	private Image logoImg = null;
	
	/* Constructor */
	public UIGuesserForm(Display display)
	{
		super(display);
		setWindowTitle("Guesser");
	}
	
	private UIGuesserForm()
	{
		super(null);
	}
	
	@Override
	public void newWordEvent() {
		// Keeps GameSet in step; only the fact that a word is in play is shown.
		GameSet.dictionarySpaceOperations.readCurrentWord();
		// readCurrentWord has just overwritten GameSet's copy, so null here means the space holds
		// no CURRENT_WORD tuple.
		if(GameSet.getCurrentWord() != null)
			setWordStatusText(WORD_IN_PLAY_TXT);
		else
			setWordStatusText(NOT_AVAILABLE_WORD_TXT);
		// A new word starts with no hint, so the box is emptied rather than left showing the
		// previous word's hint.
		setHintText(EMPTY_STRING);
	}

	@Override
	public void newHintEvent() {
		GameSet.dictionarySpaceOperations.readCurrentHint();
		String hint = GameSet.getCurrentHint();
		// Null means readCurrentHint found no CURRENT_HINT tuple in the space.
		if(hint != null)
			setHintText(hint);
		else
			setHintText(NOT_AVAILABLE_HINT_TXT);
	}
	
	@Override
	public void dictionaryChangeEvent() {
		System.out.println("dictionaryChangeEvent@GuesserForm");
		ConfigFileHandler conf = ConfigFileHandler.getInstance();
		// Nothing changes unless readFromTupleSpace returns true. The order matters: the
		// dictionary space is looked up through the configured dictionary type, so the
		// configuration must be updated before resetDicBag, or the bag would be refilled in the
		// old dictionary.
		if(conf.readFromTupleSpace()){
			conf.setDefaultFeatures();
			conf.writeToConfFile();
			
			GameSet.dictionarySpaceOperations.resetDicBag();
			// registerCallBacks attaches the word, hint, reset and end listeners to the space of
			// the new dictionary.
			GameSet.deregisterCallBacks();
			GameSet.registerCallBacks();
			// The hints counted so far belong to the old dictionary's game, so all six are given
			// back.
			HintGenerator.getHintGenerator().resetHintSystem();
		}
	}

	@Override
	public void endGameEvent() {
		// Only this client's copies are cleared; the space itself is not touched here, and the
		// hint box is reused for the end-of-game message.
		GameSet.setCurrentWord(null);
		GameSet.setCurrentHint(null);
		setWordStatusText(NOT_AVAILABLE_WORD_TXT);
		setHintText(END_OF_GAME_TXT);
	}
	
	@Override
	public void resetGameEvent(){
		// Unlike the end of game, both boxes are left blank; the status returns with the next
		// new-word event.
		GameSet.setCurrentWord(null);
		GameSet.setCurrentHint(null);
		setHintText(EMPTY_STRING);
		setWordStatusText(EMPTY_STRING);
	}

	private void setWordStatusText(String text){
		// Does nothing while run() has not yet created the box, so an event arriving earlier is
		// dropped instead of throwing.
		if(wordStatusText != null)
			wordStatusText.setText(text);
	}
	private void setHintText(String text){
		if(hintText != null)
			hintText.setText(text);
	}

	@Override
	protected void addShellWindowButtons(Shell shell) {
		addRoleChangeButton(shell);
		addSetupButton(shell);
	}
	
	/* GUI constructing */
	private void loadImages()
	{
		// Falls back to the file under RESOURCES_PATH when the stream gives nothing; if both fail,
		// logoImg stays null and the paint listener draws nothing.
		logoImg = getStreamImage(PASSWORD_LOGO_PIC);
		if(logoImg==null){
			logoImgData = getImgData(RESOURCES_PATH + PASSWORD_LOGO_PIC, this.getClass().getName());
			if(logoImgData != null) logoImg = new Image(display, logoImgData);
			else logoImg = null;
		}
	}
	
	private void disposeImages()
	{
		// Called only after the event loop ends, once nothing can paint the logo any more.
		if(logoImg != null)
			logoImg.dispose();
	}
	
	private void addTextBoxComponent()
	{
		// Read-only: the guesser's answers are spoken, not typed.
		wordStatusText = new Text(innerWindow, SWT.BORDER | SWT.CENTER | SWT.READ_ONLY);
		FormData wordStatusTextLData = new FormData();
		wordStatusTextLData.width = 399;
		wordStatusTextLData.height = 55;
		// FormAttachment(0, 1000, 28) puts the edge at 0/1000 of the parent plus 28 pixels, so
		// every position here is a fixed pixel offset; the top at 35 sits just under the label
		// (top 14 + height 21 = 35).
		wordStatusTextLData.left = new FormAttachment(0, 1000, 28);
		wordStatusTextLData.top = new FormAttachment(0, 1000, 35);
		wordStatusText.setLayoutData(wordStatusTextLData);
		wordStatusText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, 20, COMPONENT_TXT_NORM, false, false));
		wordStatusText.setForeground(SWTResourceManager.getColor(0xFF, 0x3C, 0x3C));
		
		hintText = new Text(innerWindow, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.CENTER | SWT.READ_ONLY);
		FormData hintTextLData = new FormData();
		hintTextLData.width = 399;
		hintTextLData.height = 163;
		hintTextLData.left = new FormAttachment(0, 1000, 28);
		// The label ends at 135 + 21 = 156, so the box starts one pixel below it and ends at 157 +
		// 163 = 320, the y where run paints the logo.
		hintTextLData.top = new FormAttachment(0, 1000, 157);
		hintText.setLayoutData(hintTextLData);
		hintText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, AUD_TXT_BOX_TXT_SIZE, COMPONENT_TXT_NORM, false, false));
	}
	
	private void addLabelComponent()
	{
		wordStatusLabel = new Label(innerWindow, SWT.NONE);
		wordStatusLabel.setText("Current Word");
		FormData wordStatusLabelLData = new FormData();
		wordStatusLabelLData.width = 110;
		wordStatusLabelLData.height = 21;
		wordStatusLabelLData.left = new FormAttachment(0, 1000, 28);
		wordStatusLabelLData.top = new FormAttachment(0, 1000, 14);
		wordStatusLabel.setLayoutData(wordStatusLabelLData);
		wordStatusLabel.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
		
		hintLabel = new Label(innerWindow, SWT.NONE);
		hintLabel.setText("Hint");
		FormData hintLabelLData = new FormData();
		hintLabelLData.width = 42;
		hintLabelLData.height = 21;
		hintLabelLData.left = new FormAttachment(0, 1000, 28);
		hintLabelLData.top = new FormAttachment(0, 1000, 135);
		hintLabel.setLayoutData(hintLabelLData);
		hintLabel.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
	}
	
	/* Public Methods */
	@Override
	public int run() {
		final Shell shell = new Shell(display, SWT.ON_TOP | SWT.CLOSE | SWT.TITLE);
		
		SWTResourceManager.registerResourceUser(shell);
		
		// The parent resources and innerWindow must exist before the components use them.
		createImageResource();
		prepareGUI(shell);
		
		loadImages();
		
		addTextBoxComponent();
		addLabelComponent();
		
		// show the round in play, if any
		GameSet.dictionarySpaceOperations.readCurrentWord();
		if(GameSet.getCurrentWord() != null) {
			setWordStatusText(WORD_IN_PLAY_TXT);
			// The hint is read only when a word is in play; otherwise the hint box stays empty.
			GameSet.dictionarySpaceOperations.readCurrentHint();
			if(GameSet.getCurrentHint() != null)
				setHintText(GameSet.getCurrentHint());
		} else {
			setWordStatusText(NOT_AVAILABLE_WORD_TXT);
		}
		
		// Runs on every repaint of innerWindow and is skipped when no logo could be loaded.
		innerWindow.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent evt)
			{
				if(logoImg != null)
					evt.gc.drawImage(logoImg, 20, 320);
			}
		});
		
		shell.open();
		
		while (!shell.isDisposed())
		{
			// readAndDispatch returns false when no event is pending, and sleep then blocks until
			// one arrives, so the loop does not spin.
			if (!display.readAndDispatch()) display.sleep();
		}
		
		disposeImages();
		freeImageResource();
		shell.dispose();
		return return_val;
	}
}
