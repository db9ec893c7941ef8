/*
 * An SWT window for building a word dictionary: the user picks one of four dictionary types,
 * connects, and then adds word/definition entries, loads or saves `.dic` files, or clears the
 * stored entries. `run` builds the window in a fixed order: superclass setup, images, the group,
 * then buttons and text boxes inside it, and finally the disconnected state. It then wires the
 * listeners and blocks in the SWT event loop until the shell is disposed. The `currentDic` code is
 * shared by the handlers and is mirrored into `ConfigFileHandler` as the dictionary type. Two GUI
 * states, connected and disconnected, decide which widgets are enabled.
 */
package password.maker;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import password.player.ConfigFileHandler;
import password.player.ServerConnectionHandler;
import password.player.UISetUpForm;
import password.tuple.GameSet;

public class UIDicEditorForm extends UISetUpForm {

	/**
	 * Placeholder and status phrases; the handlers compare field contents against these to tell
	 * whether the user has typed anything.
	 */
	private static final String DEFAULT_TITLE_PHRASE = "Dictionary Builder";
	private static final String DEFAULT_WORD_TEXT_BOX_PHRASE = "add your word here";
	private static final String DEFAULT_DEF_TEXT_BOX_PHRASE = "add definition for the word here";
	private static final String DEFAULT_DIC_TEXT_BOX_PHRASE = "enter dictionary name";
	/**
	 * Written into both text boxes after a successful add; the add handler and the click handlers
	 * treat it like a placeholder.
	 */
	private static final String DEFAULT_ENTRY_ADDED_PHRASE = "entry added";

	/**
	 * Dictionary code chosen by the user: 0 none, 1 Elementary, 2 Intermediate, 3 Advanced, 4
	 * Custom, as mapped in `performConnectDicTSpace`. The same numbers are passed to
	 * `ConfigFileHandler.setDictionaryType`.
	 */
	private int currentDic = 0;
	private Text defText;
	private Button advDicBtn;
	private Group builderGroup;
	private Button addBtn;
	private Button loadBtn;
	private Button saveBtn;
	private Text custDicNameText;
	private Button easyDicBtn;
	private Button custDicBtn;
	private Button intDicBtn;
	private Button clearTSpaceBtn;
	private Button connectDicTSpaceBtn;
	private Button disconnectDicTSpaceBtn;
	private Text wordText;
	/**
	 * Static, so `getShell` returns the shell of the latest `run` call, and null before any `run`.
	 */
	private static Shell shell;
	
	/**
	 * Raw image data, filled only in `loadImages` when an image cannot be obtained through
	 * `getStreamImage`.
	 */
	private ImageData saveBtnImgData = null;
	private ImageData loadBtnImgData = null;
	private ImageData addBtnImgData = null;
	private ImageData logoImgData = null;
	private ImageData connectBtnImgData = null;
	
	/**
	 * Images built in `loadImages` and released in `disposeImages` after the event loop. Each may
	 * stay null, and every user of them checks for that first.
	 */
	private Image logoImage = null;
	private Image connectBtnImage = null;
	private Image addBtnImg = null;
	private Image loadBtnImg = null;
	private Image saveBtnImg = null;

	/*
	 * Read functions
	 */

	private String getWordText() {
		return wordText.getText();
	}

	private String getDefinitionText() {
		return defText.getText();
	}

	/**
	 * Returns the shell created by `run`, or null if `run` has not yet been called.
	 */
	public static Shell getShell() {
		return shell;
	}

	/**
	 * Passes the display to `UISetUpForm` and replaces the window title with the builder title.
	 */
	public UIDicEditorForm(Display display) {
		super(display);
		setWindowTitle(DEFAULT_TITLE_PHRASE);
	}

	private UIDicEditorForm() {
		super(null);
	}

	/**
	 * Fills each of the five images in the same two steps: first the inherited `getStreamImage`,
	 * and only if that returns null, image data read from `RESOURCES_PATH` plus the file name,
	 * turned into an `Image` on this display. It must run before `addButtonComponent`, which
	 * attaches an image to a button only if that image is non-null at that moment.
	 */
	private void loadImages() {
		
		logoImage = getStreamImage(BUILDER_LOGO_PIC);
		if(logoImage == null)
		{
			logoImgData = getImgData(RESOURCES_PATH + BUILDER_LOGO_PIC,getClass().getName());
			if(logoImgData != null) {
				logoImage = new Image(display, logoImgData);
			}
			else
			{
				logoImage = null;
			}
		}
		
		connectBtnImage = getStreamImage(NEXT_BTN_PIC);
		if(connectBtnImage == null)
		{
			connectBtnImgData = getImgData(RESOURCES_PATH + NEXT_BTN_PIC,getClass().getName());
			if (connectBtnImgData != null) {
				connectBtnImage = new Image(display, connectBtnImgData);
			}else
			{
				connectBtnImage = null;
			}
		}

		saveBtnImg = getStreamImage(SAVE_DIC_BTN_PIC);
		if(saveBtnImg==null)
		{
			saveBtnImgData = getImgData(RESOURCES_PATH + SAVE_DIC_BTN_PIC,getClass().getName());
			if (saveBtnImgData != null) {
				saveBtnImg = new Image(display, saveBtnImgData);
			}
			else
			{
				saveBtnImg = null;
			}
		}
		
		addBtnImg = getStreamImage(ADD_TO_DIC_BTN_PIC);
		if(addBtnImg==null)
		{
			addBtnImgData = getImgData(RESOURCES_PATH + ADD_TO_DIC_BTN_PIC,getClass().getName());
			if (addBtnImgData != null) {
				addBtnImg = new Image(display, addBtnImgData);
			}
			else
			{
				addBtnImg = null;
			}
		}
		
		loadBtnImg = getStreamImage(LOAD_DIC_BTN_PIC);
		if(loadBtnImg==null)
		{
			loadBtnImgData = getImgData(RESOURCES_PATH + LOAD_DIC_BTN_PIC,getClass().getName());
			if (loadBtnImgData != null) {
				loadBtnImg = new Image(display, loadBtnImgData);
			}
			else
			{
				loadBtnImg = null;
			}
		}
	}

	/**
	 * Disposes every image this class created, including those from `getStreamImage`. It is called
	 * only after the event loop ends, so no widget still draws them.
	 */
	private void disposeImages() {
		if (logoImage != null)
			logoImage.dispose();
		if (connectBtnImage != null)
			connectBtnImage.dispose();
		if (loadBtnImg != null)
			loadBtnImg.dispose();
		if (addBtnImg != null)
			addBtnImg.dispose();
		if (saveBtnImg != null)
			saveBtnImg.dispose();
	}

	/**
	 * Needs `builderGroup` and `shell` to exist already. Save, Load, Add and the four radio
	 * buttons are children of the group, while Disconnect and Clear sit on the shell itself.
	 */
	private void addButtonComponent() {
		saveBtn = new Button(builderGroup, SWT.PUSH | SWT.CENTER);
		if (saveBtnImg != null) {
			saveBtn.setImage(saveBtnImg);
		}
		saveBtn.setText("Save");
		FormData saveBtnLData = new FormData();
		saveBtnLData.width = BTN_WIDTH;
		saveBtnLData.height = BTN_HEIGHT;
		// `FormAttachment(0, 1000, 130)` means 0/1000 of the parent's width plus 130 pixels, so a
		// fixed offset. Save, Load and Add therefore sit on one row at x = 130, 230 and 330, with
		// y = 66.
		saveBtnLData.left = new FormAttachment(0, 1000, 130);
		saveBtnLData.top = new FormAttachment(0, 1000, 66);
		saveBtn.setLayoutData(saveBtnLData);
		saveBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));

		loadBtn = new Button(builderGroup, SWT.PUSH | SWT.CENTER);
		if (loadBtnImg != null) {
			loadBtn.setImage(loadBtnImg);
		}
		loadBtn.setText("Load");
		FormData loadBtnLData = new FormData();
		loadBtnLData.width = BTN_WIDTH;
		loadBtnLData.height = BTN_HEIGHT;
		loadBtnLData.left = new FormAttachment(0, 1000, 230);
		loadBtnLData.top = new FormAttachment(0, 1000, 66);
		loadBtn.setLayoutData(loadBtnLData);
		loadBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));

		addBtn = new Button(builderGroup, SWT.PUSH | SWT.CENTER);
		if (addBtnImg != null) {
			addBtn.setImage(addBtnImg);
		}
		addBtn.setText("Add");
		FormData addBtnLData = new FormData();
		addBtnLData.width = BTN_WIDTH;
		addBtnLData.height = BTN_HEIGHT;
		addBtnLData.left = new FormAttachment(0, 1000, 330);
		addBtnLData.top = new FormAttachment(0, 1000, 66);
		addBtn.setLayoutData(addBtnLData);
		addBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));

		// The four radio buttons share the same parent composite, so SWT lets only one of them be
		// selected at a time.
		advDicBtn = new Button(builderGroup, SWT.RADIO | SWT.LEFT);
		advDicBtn.setText("Advanced");
		FormData advDicLData = new FormData();
		advDicLData.left = new FormAttachment(0, 1000, 11);
		advDicLData.top = new FormAttachment(0, 1000, 8);
		advDicLData.width = 80;
		advDicLData.height = 14;
		advDicBtn.setLayoutData(advDicLData);
		advDicBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

		intDicBtn = new Button(builderGroup, SWT.RADIO | SWT.LEFT);
		intDicBtn.setText("Intermediate");
		FormData intDicLData = new FormData();
		intDicLData.left = new FormAttachment(0, 1000, 101);
		intDicLData.top = new FormAttachment(0, 1000, 8);
		intDicLData.width = 120;
		intDicLData.height = 14;
		intDicBtn.setLayoutData(intDicLData);
		intDicBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

		easyDicBtn = new Button(builderGroup, SWT.RADIO | SWT.LEFT);
		easyDicBtn.setText("Elementary");
		FormData easyDicLData = new FormData();
		easyDicLData.width = 90;
		easyDicLData.height = 14;
		easyDicLData.left = new FormAttachment(0, 1000, 221);
		easyDicLData.top = new FormAttachment(0, 1000, 8);
		easyDicBtn.setLayoutData(easyDicLData);
		easyDicBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

		custDicBtn = new Button(builderGroup, SWT.RADIO | SWT.LEFT);
		custDicBtn.setText("Custom");
		FormData custDicLData = new FormData();
		custDicLData.width = 90;
		custDicLData.height = 14;
		custDicLData.left = new FormAttachment(0, 1000, 11);
		custDicLData.top = new FormAttachment(0, 1000, 36);
		custDicBtn.setLayoutData(custDicLData);
		custDicBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

		// No new button is created here: the inherited `okBtn` is relabelled and used as Connect,
		// so it must already exist when this runs.
		connectDicTSpaceBtn = okBtn;
		connectDicTSpaceBtn.setText("Connect");

		disconnectDicTSpaceBtn = new Button(shell, SWT.PUSH | SWT.CENTER);
		FormData disconnectDicTSpaceBtnData = new FormData();
		// Here the numerator does the work: 565/1000 of the shell's width with no pixel offset.
		// For example, a 600-pixel-wide shell places Disconnect at x = 339, and Clear (365/1000)
		// at x = 219, both 534 pixels from the top.
		disconnectDicTSpaceBtnData.left = new FormAttachment(565, 1000, 0);
		disconnectDicTSpaceBtnData.top = new FormAttachment(0, 1000, 534);
		disconnectDicTSpaceBtnData.width = BTN_WIDTH;
		disconnectDicTSpaceBtnData.height = BTN_HEIGHT;
		disconnectDicTSpaceBtn.setLayoutData(disconnectDicTSpaceBtnData);
		disconnectDicTSpaceBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
		disconnectDicTSpaceBtn.setText("Disconnect");

		clearTSpaceBtn = new Button(shell, SWT.PUSH | SWT.CENTER);
		FormData clearTSpaceBtnData = new FormData();
		clearTSpaceBtnData.left = new FormAttachment(365, 1000, 0);
		clearTSpaceBtnData.top = new FormAttachment(0, 1000, 534);
		clearTSpaceBtnData.width = BTN_WIDTH;
		clearTSpaceBtnData.height = BTN_HEIGHT;
		clearTSpaceBtn.setLayoutData(clearTSpaceBtnData);
		clearTSpaceBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
		clearTSpaceBtn.setText("Clear");
	}

	/**
	 * Creates the word box (left of the button row), the multi-line definition box below it, and
	 * the custom-name box beside the Custom radio. Each starts with its placeholder phrase, which
	 * the click listeners in `run` clear.
	 */
	private void addTextBoxComponent() {
		wordText = new Text(builderGroup, SWT.CENTER | SWT.BORDER);
		FormData wordTextLData = new FormData();
		wordTextLData.left = new FormAttachment(0, 1000, 4);
		wordTextLData.top = new FormAttachment(0, 1000, 66);
		wordTextLData.width = 115;
		wordTextLData.height = 31;
		wordText.setLayoutData(wordTextLData);
		wordText.setText(DEFAULT_WORD_TEXT_BOX_PHRASE);

		defText = new Text(builderGroup, SWT.MULTI | SWT.CENTER | SWT.BORDER);
		defText.setText(DEFAULT_DEF_TEXT_BOX_PHRASE);
		FormData defTextLData = new FormData();
		defTextLData.left = new FormAttachment(0, 1000, 4);
		defTextLData.top = new FormAttachment(0, 1000, 111);
		defTextLData.width = 410;
		defTextLData.height = 165;
		defText.setLayoutData(defTextLData);

		custDicNameText = new Text(builderGroup, SWT.MULTI | SWT.CENTER | SWT.BORDER);
		custDicNameText.setText(DEFAULT_DIC_TEXT_BOX_PHRASE);
		FormData custDicNameTextLData = new FormData();
		custDicNameTextLData.width = 200;
		custDicNameTextLData.height = 28;
		custDicNameTextLData.left = new FormAttachment(0, 1000, 101);
		custDicNameTextLData.top = new FormAttachment(0, 1000, 29);
		custDicNameText.setLayoutData(custDicNameTextLData);
	}

	/**
	 * Parents the group to the inherited `innerWindow`, so it must run after `prepareGUI`. The
	 * group gets a `FormLayout` so that the `FormData` set on its children takes effect.
	 */
	private void addGroupComponent() {
		builderGroup = new Group(innerWindow, SWT.NONE);
		FormLayout builderGroupLayout = new FormLayout();
		builderGroup.setLayout(builderGroupLayout);
		builderGroup.setText("Build Your Own Dictionary.");
		builderGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
		FormData builderGroupLData = new FormData();
		builderGroupLData.width = 430;
		builderGroupLData.height = 285;
		builderGroupLData.left = new FormAttachment(0, 1000, 14);
		builderGroupLData.top = new FormAttachment(0, 1000, 21);
		builderGroup.setLayoutData(builderGroupLData);

	}

	/**
	 * Before connecting, only the type choice and Connect are usable. Entry editing, file
	 * operations, Clear and Disconnect stay off until a type is accepted.
	 */
	private void setDisconnectedGUI()
	{
		// Disable some ui elements
		disconnectDicTSpaceBtn.setEnabled(false);
		clearTSpaceBtn.setEnabled(false);
		saveBtn.setEnabled(false);
		loadBtn.setEnabled(false);
		addBtn.setEnabled(false);
		// Enable some ui elements
		connectDicTSpaceBtn.setEnabled(true);
		custDicNameText.setEnabled(true);
		easyDicBtn.setEnabled(true);
		custDicBtn.setEnabled(true);
		advDicBtn.setEnabled(true);
		intDicBtn.setEnabled(true);
	}
	
	/**
	 * Locks the type radios and the name box while connected, so the selection cannot drift away
	 * from the `currentDic` value that was accepted at connect time.
	 */
	private void setConnectedGUI()
	{
		// Enable some ui elements
		disconnectDicTSpaceBtn.setEnabled(true);
		clearTSpaceBtn.setEnabled(true);
		saveBtn.setEnabled(true);
		loadBtn.setEnabled(true);
		addBtn.setEnabled(true);
		// Disable some ui elements
		connectDicTSpaceBtn.setEnabled(false);
		custDicNameText.setEnabled(false);
		easyDicBtn.setEnabled(false);
		custDicBtn.setEnabled(false);
		advDicBtn.setEnabled(false);
		intDicBtn.setEnabled(false);
	}
	
	/**
	 * Re-reads the selected radio into `currentDic` and the config, checked in the order Advanced,
	 * Intermediate, Elementary, Custom. If no radio is selected, `currentDic` keeps whatever the
	 * select handlers last set.
	 */
	private void performConnectDicTSpace()
	{
		if (advDicBtn.getSelection()) {
			currentDic = 3;
			ConfigFileHandler.getInstance().setDictionaryType(3);
		} else if (intDicBtn.getSelection()) {
			currentDic = 2;
			ConfigFileHandler.getInstance().setDictionaryType(2);
		} else if (easyDicBtn.getSelection()) {
			currentDic = 1;
			ConfigFileHandler.getInstance().setDictionaryType(1);
		} else if (custDicBtn.getSelection()) {
			currentDic = 4;
			ConfigFileHandler.getInstance().setDictionaryType(4);
		}
		// For example, a fresh window where nothing was clicked still has code 0, so the user gets
		// a warning and the GUI stays disconnected.
		if (currentDic == 0) {
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			messageBox.setMessage("Please, select a valid dictionary type.");
			messageBox.setText("WARNING");
			messageBox.open();
			return;
		} else if (currentDic == 4) {
			String name = custDicNameText.getText();
			// The untouched placeholder counts as no name, just like an empty string. Returning
			// here leaves the GUI disconnected, although type 4 has already been written to the
			// config above.
			if (name == null || name.equals("") || name.equals(DEFAULT_DIC_TEXT_BOX_PHRASE)) {
				MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				messageBox.setMessage("Please, provide a valid dictionary name.");
				messageBox.setText("WARNING");
				messageBox.open();
				return;
			}
			ConfigFileHandler.getInstance().setCustomDicName(name);
		}
		// The dictionary bag is reset only after validation passes, and only then does the GUI
		// switch to connected.
		GameSet.dictionarySpaceOperations.resetDicBag();
		setConnectedGUI();
	}
	
	/**
	 * `setDisconnectedGUI` enables the name box unconditionally, so the next step narrows that:
	 * the box stays enabled only if Custom (4) was the connected type. Then the code and the
	 * config type both return to 0. The radio selection itself is kept, so Connect can be pressed
	 * again directly.
	 */
	private void performDisconnectDicTSpace() 
	{
		setDisconnectedGUI();
		if (currentDic == 4) {
			custDicNameText.setEnabled(true);
		} else {
			custDicNameText.setEnabled(false);
		}
		currentDic = 0;
		ConfigFileHandler.getInstance().setDictionaryType(0);
	}
	
	/**
	 * The three fixed-type handlers store their code at once, both locally and in the config, and
	 * grey out the name box, which only Custom uses.
	 */
	private void performSelectAdvDic()
	{
		currentDic = 3;
		custDicNameText.setEnabled(false);
		ConfigFileHandler.getInstance().setDictionaryType(3);
	}
	
	private void performSelectIntDic()
	{
		currentDic = 2;
		custDicNameText.setEnabled(false);
		ConfigFileHandler.getInstance().setDictionaryType(2);
	}
	
	private void performSelectEasyDic()
	{
		currentDic = 1;
		custDicNameText.setEnabled(false);
		ConfigFileHandler.getInstance().setDictionaryType(1);
	}
	
	/**
	 * The dialog offers only `.dic` files. `open` returns null when the user cancels, and in that
	 * case nothing is read.
	 */
	private void performLoadDic()
	{
		FileDialog fd = new FileDialog(shell, SWT.OPEN);
		fd.setFilterExtensions(new String[] { "*.dic" });
		String filename = fd.open();
		if (filename != null) {
			DictionaryDBHandler.getInstance().readFromFile_WriteToTS(filename);
		}
	}
	
	/**
	 * Same dialog flow as loading, but in save mode. The chosen path goes to
	 * `readFromTS_WriteToFile` unless the dialog was cancelled.
	 */
	private void performSaveDic()
	{
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*.dic" });
		String filename = fd.open();
		if (filename != null) {
			DictionaryDBHandler.getInstance().readFromTS_WriteToFile(filename);
		}
	}
	
	/**
	 * After clearing the stored entries, it falls through to the disconnect logic, so the user
	 * must connect again before adding or loading.
	 */
	private void performClearDicTSpace()
	{
		DictionaryDBHandler.getInstance().clearDicTupleSpace();
		performDisconnectDicTSpace();
	}

	/**
	 * The setup order matters: the superclass resources and layout come first, then the images,
	 * then the group before its children. `setDisconnectedGUI` runs last because it touches every
	 * widget created above.
	 */
	@Override
	public int run() {
		shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.ON_TOP);
		SWTResourceManager.registerResourceUser(shell);

		// Initialization
		super.createImageResource();
		super.prepareGUI(shell);
		loadImages();
		addGroupComponent();
		addButtonComponent();
		addTextBoxComponent();
		setDisconnectedGUI();

		// Redraws the logo at (100, 330) on `innerWindow` on every paint event, but only if an
		// image was loaded.
		innerWindow.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent evt) {
				if (logoImage != null) {
					evt.gc.drawImage(logoImage, 100, 330);
				}
			}
		});

		// The push-button actions listen for `mouseUp` rather than selection events, so each
		// action runs when the mouse button is released over the widget.
		connectDicTSpaceBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				performConnectDicTSpace();
			}
		});

		disconnectDicTSpaceBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				performDisconnectDicTSpace();
			}
		});

		clearTSpaceBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				performClearDicTSpace();
			}
		});

		loadBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				performLoadDic();
			}
		});

		saveBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				performSaveDic();
			}
		});

		// Only the word must be non-empty; its placeholder and the "entry added" phrase count as
		// no word. The definition is sent as typed, and may be empty.
		addBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent evt) {
				String word = getWordText();
				String def = getDefinitionText();
				if (word != null && !word.equals("") && !word.equals(DEFAULT_WORD_TEXT_BOX_PHRASE)
						&& !word.equals(DEFAULT_ENTRY_ADDED_PHRASE)) {
					// `connectDictionary` is called again before every single add, and then the
					// word and definition are handed to `doAddDic`.
					ServerConnectionHandler.connectDictionary();
					GameSet.dictionarySpaceOperations.doAddDic(word, def);
					// Both boxes now show the entry-added phrase, which the click listeners below
					// recognise, so the next click clears both boxes for a new entry.
					wordText.setText(DEFAULT_ENTRY_ADDED_PHRASE);
					defText.setText(DEFAULT_ENTRY_ADDED_PHRASE);
				} else {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					messageBox.setMessage("Please, provide a word and a definition.");
					messageBox.setText("WARNING");
					messageBox.open();
				}
			}
		});

		// Each fixed-type radio delegates to its select method. Custom is handled inline below,
		// and it sets only the config type and the name box, not `currentDic`.
		advDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				performSelectAdvDic();
			}
		});

		intDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				performSelectIntDic();
			}
		});

		easyDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				performSelectEasyDic();
			}
		});

		custDicBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				custDicNameText.setEnabled(true);
				ConfigFileHandler.getInstance().setDictionaryType(4);
			}
		});

		// A click clears both boxes only while the word box still shows its placeholder or the
		// entry-added phrase. Text the user typed is never wiped this way.
		wordText.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent evt) {
				if (wordText.getText().equals(DEFAULT_WORD_TEXT_BOX_PHRASE) || wordText.getText().equals(DEFAULT_ENTRY_ADDED_PHRASE)) {
					wordText.setText("");
					defText.setText("");
				}
			}
		});

		// This mirrors the word box listener, keyed on the definition box's own placeholder, and
		// it also clears both boxes.
		defText.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent evt) {
				if (defText.getText().equals(DEFAULT_DEF_TEXT_BOX_PHRASE) || defText.getText().equals(DEFAULT_ENTRY_ADDED_PHRASE)) {
					wordText.setText("");
					defText.setText("");
				}
			}
		});

		// Only the name box is cleared here, and only while it still shows its placeholder.
		custDicNameText.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent evt) {
				if (custDicNameText.getText().equals(DEFAULT_DIC_TEXT_BOX_PHRASE)) {
					custDicNameText.setText("");
				}
			}
		});

		shell.open();

		// Blocks here, dispatching events and sleeping when none are pending, until the shell is
		// disposed by closing the window.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Cleanup runs only after the loop ends: first this class's images, then the superclass's
		// images, then the shell.
		disposeImages();
		super.freeImageResource();
		shell.dispose();

		// `return_val` is an inherited field; nothing in this class assigns it.
		return return_val;

	}

}
