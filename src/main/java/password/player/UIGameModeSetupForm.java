/*
 * Lets the user choose a game mode (classroom or team competition) and a dictionary (elementary,
 * intermediate, advanced or a custom name), starting from the values held by the ConfigFileHandler
 * singleton. run builds the widgets, preselects them from the configuration, and spins the event
 * loop until the shell closes. Releasing the mouse on OK copies the selections back into the
 * configuration, asks the configuration space to switch dictionary, stores the settings in the
 * tuple space and the conf file, resets the dictionary bag and closes the window. run returns the
 * inherited return_val.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import password.tuple.GameSet;

public class UIGameModeSetupForm extends UISetUpForm {
	public static final String DEFAULT_TITLE_PHRASE = "Game Mode Setup Menu";
	
	/**
	 * The two groups are separate parents, so SWT keeps their radio buttons mutually exclusive
	 * only within each group; picking a dictionary does not clear the game mode.
	 */
	private Group gameModeGroup;
	private Group dictionaryGroup;
	/**
	 * Enabled only while the custom dictionary button is selected; the selection listeners in run
	 * and setDictionaryBtn keep it so.
	 */
	private Text customDicName;
	
	private Button advancedDicBtn = null;
	private Button customDicBtn   = null;
	
	private Button elementaryDicBtn = null;
	private Button intermediateDicBtn = null;
	
	private Button competitionModeBtn = null;
	private Button classroomModeBtn   = null;
		
	// image loading stuff
	ImageData logoImgData = null;
	/**
	 * Stays null when the logo loads from neither source; the paint listener and disposeImages
	 * both check for that.
	 */
	Image     logoImg     = null;
    
	/**
	 * Kept in step with the text box on focus loss, by setCustomDictionaryName, and when OK stores
	 * a custom dictionary.
	 */
	private String customDictionaryName = "";
	private int oldDicType  = 0;
	private int oldGameMode = 0;
		
	public UIGameModeSetupForm (Display display) {
		super (display);
		setWindowTitle(DEFAULT_TITLE_PHRASE);
	}

	private UIGameModeSetupForm () {
		super (null);
	}
	
	/**
	 * Tries the stream image first; only when that yields null is the path under RESOURCES_PATH
	 * tried, and an Image is built only if image data was found.
	 */
	private void loadImages() {
		// first try to load from jar file
		logoImg = getStreamImage(GAME_MODE_PAGE_PIC);
		if (logoImg == null) {
			logoImgData = getImgData(RESOURCES_PATH + GAME_MODE_PAGE_PIC, getClass().getName());
			if (logoImgData !=null) logoImg = new Image (display, logoImgData);
			else logoImg = null;
		}
	}
	
	/**
	 * Images hold native resources until disposed, so run calls this once its event loop has
	 * ended.
	 */
	private void disposeImages() {
		if (logoImg != null) 
			logoImg.dispose();
	}
	
	/**
	 * FormAttachment(n, 1000, 0) places an edge at n thousandths of the parent's size: left 59
	 * puts a group 59 pixels in on a 1000-pixel-wide window, or about 35 on a 600-pixel one. This
	 * must run before addButtonComponent and addTextBoxComponent, which use the groups as parents.
	 */
	private void addGroupComponent() {
		// game mode group
		{
			gameModeGroup = new Group(innerWindow, SWT.NONE);
			FormLayout gameModeGroupLayout = new FormLayout();
			gameModeGroup.setLayout(gameModeGroupLayout);
			FormData gameModeGroupLData = new FormData();
			gameModeGroupLData.width = 400;
			gameModeGroupLData.height = 62;
			gameModeGroupLData.left =  new FormAttachment(59, 1000, 0);
			gameModeGroupLData.top =  new FormAttachment(83, 1000, 0);
			gameModeGroup.setLayoutData(gameModeGroupLData);
			gameModeGroup.setText("Which type of game do you want to play?");

			gameModeGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
			gameModeGroup.setForeground(SWTResourceManager.getColor(0, 0, 160));
		}
		// dictionary group
		{
			dictionaryGroup = new Group(innerWindow, SWT.NONE);
			FormLayout dictionaryGroupLayout = new FormLayout();
			dictionaryGroup.setLayout(dictionaryGroupLayout);
			FormData dictionaryGroupLData = new FormData();
			dictionaryGroupLData.width = 400;
			dictionaryGroupLData.height = 193;
			dictionaryGroupLData.left =  new FormAttachment(59, 1000, 0);
			dictionaryGroupLData.top =  new FormAttachment(330, 1000, 0);
			dictionaryGroup.setLayoutData(dictionaryGroupLData);
			dictionaryGroup.setText("Select your choice of dictionary.");
			
			dictionaryGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
			dictionaryGroup.setForeground(SWTResourceManager.getColor(0, 0, 160));
		}
	}
	
	/**
	 * The dictionary buttons sit at 50, 200, 350 and 500 thousandths of their group's height; with
	 * the group about 193 pixels high, 200 thousandths lands near 39 pixels.
	 */
	private void addButtonComponent() {		
		{
			//advanced dictionary button
			advancedDicBtn = new Button(dictionaryGroup, SWT.RADIO | SWT.LEFT);
			FormData advancedDicBtnLData = new FormData();
			advancedDicBtnLData.width = 200;
			advancedDicBtnLData.height = 14;
			advancedDicBtnLData.left =  new FormAttachment(30, 1000, 0);
			advancedDicBtnLData.top =  new FormAttachment(50, 1000, 0);
			advancedDicBtn.setLayoutData(advancedDicBtnLData);
			advancedDicBtn.setText("Advanced");
		}
		{
			//intermediate dictionary button		
			intermediateDicBtn = new Button(dictionaryGroup, SWT.RADIO | SWT.LEFT);
			FormData intermediateDicBtnLData = new FormData();
			intermediateDicBtnLData.width = 200;
			intermediateDicBtnLData.height = 14;
			intermediateDicBtnLData.left =  new FormAttachment(30, 1000, 0);
			intermediateDicBtnLData.top =  new FormAttachment(200, 1000, 0);
			intermediateDicBtn.setLayoutData(intermediateDicBtnLData);
			intermediateDicBtn.setText("Intermediate");
		}
		{		
			//elementary dictionary button
			elementaryDicBtn = new Button(dictionaryGroup, SWT.RADIO | SWT.LEFT);
			FormData elementaryDicBtnLData = new FormData();
			elementaryDicBtnLData.width = 200;
			elementaryDicBtnLData.height = 14;
			elementaryDicBtnLData.left =  new FormAttachment(30, 1000, 0);
			elementaryDicBtnLData.top =  new FormAttachment(350, 1000, 0);
			elementaryDicBtn.setLayoutData(elementaryDicBtnLData);
			elementaryDicBtn.setText("Elementary");
		}
		{
			//custom dictionary button
			customDicBtn = new Button(dictionaryGroup, SWT.RADIO | SWT.LEFT);
			FormData customDicBtnLData = new FormData();
			customDicBtnLData.width = 200;
			customDicBtnLData.height = 14;
			customDicBtnLData.left =  new FormAttachment(30, 1000, 0);
			customDicBtnLData.top =  new FormAttachment(500, 1000, 0);
			customDicBtn.setLayoutData(customDicBtnLData);
			customDicBtn.setText("Custom");
		}
		{
			//classroom mode button
			classroomModeBtn = new Button(gameModeGroup, SWT.RADIO | SWT.LEFT);
			FormData classroomModeBtnLData = new FormData();
			classroomModeBtnLData.width = 200;
			classroomModeBtnLData.height = 14;
			classroomModeBtnLData.left =  new FormAttachment(30, 1000, 0);
			classroomModeBtnLData.top =  new FormAttachment(150, 1000, 0);
			classroomModeBtn.setLayoutData(classroomModeBtnLData);
			classroomModeBtn.setText("Classroom Mode");
		}
		{
			competitionModeBtn = new Button(gameModeGroup, SWT.RADIO | SWT.LEFT);
			FormData competitionModeBtnLData = new FormData();
			competitionModeBtnLData.width = 200;
			competitionModeBtnLData.height = 14;
			competitionModeBtnLData.left =  new FormAttachment(30, 1000, 0);
			competitionModeBtnLData.top =  new FormAttachment(550, 1000, 0);
			competitionModeBtn.setLayoutData(competitionModeBtnLData);
			competitionModeBtn.setText("Team Competetion Mode");
		}
	}
	
	private void addTextBoxComponent() {
		{
			customDicName = new Text(dictionaryGroup, SWT.BORDER);
			FormData customDicNameLData = new FormData();
			customDicNameLData.width = 175;
			customDicNameLData.height = 22;
			customDicNameLData.left =  new FormAttachment(30, 1000, 0);
			customDicNameLData.top =  new FormAttachment(650, 1000, 0);
			customDicName.setLayoutData(customDicNameLData);
			customDicName.setText(customDictionaryName);
			// Copies the typed name into the field whenever the box loses focus, so the field
			// follows edits before OK is pressed.
			customDicName.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					customDictionaryName = customDicName.getText();
				}
			});
		}
	}
	
	// cheating here
	private void setDictionaryBtn() {
		// Selects the radio button for stored dictionary type 1 to 4 and enables the name box only
		// for 4; any other value selects no button and leaves the box in its default enabled
		// state. The box must already exist, so run calls this after addTextBoxComponent.
		ConfigFileHandler conf = ConfigFileHandler.getInstance();
		setCustomDictionaryName(conf.getCustomDicName()); // we need it regardless of game type
		
		switch (conf.getDictionaryType()) {
			case 1: // EasyDic
				elementaryDicBtn.setSelection(true);
				customDicName.setEnabled(false);
				break;
			case 2: // IntDic
				intermediateDicBtn.setSelection(true);
				customDicName.setEnabled(false);
				break;
			case 3: // AdvDic
				advancedDicBtn.setSelection(true);
				customDicName.setEnabled(false);
				break;
			case 4: // Custom
				customDicBtn.setSelection(true);
				customDicName.setEnabled(true);
			default: 
				break;
		}
	}	
	
	// cheating here
	private void setGameModeBtn() {
		// Refreshes the custom name as setDictionaryBtn does; a stored mode other than 1 or 2
		// leaves both mode buttons cleared.
		ConfigFileHandler conf = ConfigFileHandler.getInstance ();
		setCustomDictionaryName(conf.getCustomDicName()); // we need it regardless of game type
		
		switch (conf.getGameMode()) {
		case 1: // classroom
			classroomModeBtn.setSelection(true);
			break;
		case 2: // competition
			competitionModeBtn.setSelection(true);
			break;
		default: 
			break;
		}		
	}
	
	// copying setting from GUI to conf file
	private void setConfigurationSettings () {
		// Any state but classroom, including no mode selected, is stored as game mode 2.
		ConfigFileHandler conf = ConfigFileHandler.getInstance ();
	
		if (classroomModeBtn.getSelection()) conf.setGameMode (1);
		else conf.setGameMode (2);
		
		
		// With no dictionary button selected the stored type stays unchanged. The name is read
		// from the box and stored only for the custom choice, so a name edited while another
		// dictionary is selected is not saved.
		if (advancedDicBtn.getSelection()) conf.setDictionaryType (3);
		else if (intermediateDicBtn.getSelection()) conf.setDictionaryType (2);
		else if (elementaryDicBtn.getSelection()) conf.setDictionaryType (1);
		else if (customDicBtn.getSelection()) {				
			conf.setDictionaryType (4);
			customDictionaryName = customDicName.getText();
			conf.setCustomDicName (customDictionaryName);
		}
	}
	
	private void setCustomDictionaryName (String dicName) {
		customDictionaryName = dicName;
		customDicName.setText (dicName);
	}
	
	/**
	 * Maps types 1 to 3 to the built-in dictionary names; type 4 or any other value keeps the
	 * stored custom name. It reads the configuration, so it must follow setConfigurationSettings
	 * for a new choice to take effect.
	 */
	private void performChangeDictionary() {
		String dicName = ConfigFileHandler.getInstance().getCustomDicName();
		switch (ConfigFileHandler.getInstance().getDictionaryType()) {
			case 1: {
				dicName = "EasyDic";
				break;
			}
			case 2: {
				dicName = "IntDic";
				break;
			}
			case 3: {
				dicName = "AdvDic";
				break;
			}
			default: {
				break;
			}
		}
		GameSet.confSpaceOperations.doChangeDictionary(dicName);			
	}
	
	public int run () {
		// ON_TOP with TITLE and CLOSE gives a titled window that stays above others and has a
		// close box but no resize, minimise or maximise.
		Shell shell = new Shell (display, SWT.ON_TOP | SWT.TITLE | SWT.CLOSE);
		SWTResourceManager.registerResourceUser(shell);
		super.createImageResource();
		super.prepareGUI(shell);
		loadImages();
		addGroupComponent();		
		addButtonComponent();
		addTextBoxComponent();

		// Order matters here: the configuration is updated from the buttons first, the dictionary
		// change reads those new values, and only then are the settings stored and the dictionary
		// bag reset.
		okBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp (MouseEvent evt) {				
				// reflects all the setting user made back to conf file
				ConfigFileHandler conf = ConfigFileHandler.getInstance();
				setConfigurationSettings();
				System.err.println("Set New Configuration");
				// 1) Change dictionary
				performChangeDictionary();
				// 2) Store the new settings
				conf.setDefaultFeatures();
				conf.writeToTupleSpace();
				conf.writeToConfFile();
				
				GameSet.dictionarySpaceOperations.resetDicBag();
				shell.close();
			}
		});
		
		
		// Handle paint event of the window - this is a replacement of onPaint()
		innerWindow.addPaintListener(new PaintListener () {
			public void paintControl(PaintEvent evt) {
				// Draws the logo at the fixed pixel position 250 across and 325 down within
				// innerWindow on every repaint.
				if (logoImg!=null) evt.gc.drawImage (logoImg, 250, 325);
			}
		});	

		// the custom name box is enabled only while the custom dictionary is selected
		advancedDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				customDicName.setEnabled(false);
			}    			
		});
		
		intermediateDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				customDicName.setEnabled(false);
			}    			
		});
		
		elementaryDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				customDicName.setEnabled(false);
			}    			
		});
		
		customDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
			customDicName.setEnabled(true);
			}    			
		});
					
		// set up default options
		// cheating here. Need to do this in order to make the default GUI settings same as parsed from Conf Space
		setDictionaryBtn();
		setGameModeBtn();
		oldGameMode = ConfigFileHandler.getInstance().getGameMode();
		oldDicType  = ConfigFileHandler.getInstance().getDictionaryType();
		System.err.println("Dictionary Type is " + oldDicType);
		System.err.println("GameMode is " + oldGameMode);
		// Opened only after every widget is preselected, so the stored settings show from the
		// first frame.
		shell.open ();
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch()) display.sleep();
		}
		// Images are released after the loop ends, and the shell is disposed last.
		disposeImages();
		super.freeImageResource();		
		shell.dispose ();
		return return_val;		
	}
}
