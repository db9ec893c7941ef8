/*
 * Runs the presenter's window for the word game: it shows the current word and a hint, and passes
 * button clicks on to GameSet.dictionarySpaceOperations. run() builds the shell through the
 * inherited helpers, then loads images, adds the widgets, wires the listeners and runs the SWT
 * event loop until the shell is disposed, then frees the images. The event callbacks update the
 * two text boxes from GameSet's shared current word and hint. Order matters: loadImages must come
 * before addButtonComponent so the button images exist to attach, and setEnableComponents needs
 * hintBtn and addWordBtn to exist already.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import password.tuple.GameSet;

public class UIPresenterForm extends UIPlayerForm {
	/*Constants*/
	public static final String NEXT_BTN_TXT = "Next";
	public static final String HINT_BTN_TXT = "Hint";
	private static final String EMPTY_STRING = "";
	
	
	/*Widgets*/
	private Label hintLabel;
	private Label currentWordLabel;
	private Text hintText;
	private Text currentWordText;
	private Button  getNextWordBtn;
	private Button hintBtn;
	
	/*Images*/
	private ImageData logoImgData = null;
	/**
	 * The ImageData fields are filled only on the fallback path in loadImages, when the stream
	 * lookup gave no image.
	 */
	private ImageData nextBtnImgData = null;
	private ImageData hintBtnImgData = null;
	
	private Image logoImg = null;
	private Image nextBtnImg = null;
	private Image hintBtnImg = null;
		
	/* Constructor */
	public UIPresenterForm(Display display)
	{
		super(display);
		setWindowTitle("Presenter");
	}
	
	/**
	 * Passes a null Display to the base class; because it is private, no other class can create a
	 * form this way.
	 */
	private UIPresenterForm()
	{
		super(null);
	}
	
	@Override
	public void newWordEvent() {
		// Asks the dictionary space operations to read the current word before GameSet is queried.
		// A null word leaves the word box as it was and puts an error message into the hint box
		// instead.
		GameSet.dictionarySpaceOperations.readCurrentWord();
		String word = GameSet.getCurrentWord();
		if(word != null){
			setCurrentWordText(word);
			// Clears the hint so the previous word's hint is not left beside the new word.
			setHintText(EMPTY_STRING);
		}else{
			setHintText("ERROR - WORD is null");
		}
		
	}

	@Override
	public void newHintEvent() {
		}
	
	@Override
	public void dictionaryChangeEvent() {
		System.out.println("dictionaryChangeEvent@PresenterForm");
		
		ConfigFileHandler conf = ConfigFileHandler.getInstance();

		// All the steps below run only when readFromTupleSpace returns true; otherwise the event
		// does nothing beyond the log line. In that case the config gets default features and is
		// written back, the dictionary bag is reset, the callbacks are deregistered and then
		// registered again, and the hint system is reset, in that order.
		if(conf.readFromTupleSpace()){
			conf.setDefaultFeatures();
			conf.writeToConfFile();
			
			GameSet.dictionarySpaceOperations.resetDicBag();
			GameSet.deregisterCallBacks();
			GameSet.registerCallBacks();
			HintGenerator.getHintGenerator().resetHintSystem();
		}

	}

	@Override
	public void endGameEvent() {
		// Nulling the shared word makes the hint button listener return early, so no hint can be
		// requested after the dictionary runs out.
		GameSet.setCurrentWord(null);
		GameSet.setCurrentHint(null);
		setCurrentWordText("No Available Word");
		setHintText("There is no more word left in the dictionary.");
		
	}
	
	@Override
	public void resetGameEvent(){
		//set the text to empty
		GameSet.setCurrentWord(null);
		GameSet.setCurrentHint(null);
		setHintText("");
		setCurrentWordText("");
	}

	/**
	 * The setters and getters check for null because the text widgets exist only after run() has
	 * called addTextBoxComponent. Before that, the setters do nothing and the getters return null.
	 */
	public void setCurrentWordText(String text){
		if(currentWordText != null)
			currentWordText.setText(text);
	}
	public void setHintText(String text){
		if(hintText != null)
			hintText.setText(text);
	}
	public String getCurrentWordText()
	{
		if(currentWordText != null)
		   return currentWordText.getText();
		return null;
	}
	public String getHintText()
	{
		if(hintText != null)
		   return hintText.getText();
		return null;
	}

	@Override
	protected void addShellWindowButtons(Shell shell) {
		addRoleChangeButton(shell);
		addSetupButton(shell);	
		addGoButton(shell);
		addAddWordButton(shell);
	}

	
	/* GUI constructing */
    private void loadImages()
    {
   	
    	// Tries the image stream first and falls back to the resources/ path only when no image
    	// was made. Each stream is opened once and closed after the image is built.
    	logoImg = getStreamImage(PASSWORD_LOGO_PIC);
    	if(logoImg==null){
    	  logoImgData = getImgData(RESOURCES_PATH + PASSWORD_LOGO_PIC, this.getClass().getName());
    	  // If both lookups fail the image stays null; addButtonComponent and the paint listener
    	  // check for null before using it.
    	  if(logoImgData != null) logoImg = new Image(display, logoImgData);
    	  else logoImg = null;
    	}
    	
    	hintBtnImg = getStreamImage(HINT_BTN_PIC);
    	if(hintBtnImg==null)
    	{
      	   hintBtnImgData = getImgData(RESOURCES_PATH + HINT_BTN_PIC, this.getClass().getName());
    	  if(hintBtnImgData != null) hintBtnImg = new Image(display, hintBtnImgData);
    	  else hintBtnImg = null;
    	}
    	
    	nextBtnImg = getStreamImage(NEXT_BTN_PIC);
    	if(nextBtnImg == null)
    	{
      	  nextBtnImgData = getImgData(RESOURCES_PATH + NEXT_BTN_PIC, this.getClass().getName());
    	  if(nextBtnImgData != null) nextBtnImg = new Image(display, nextBtnImgData);
    	  else nextBtnImg = null;
    	}
    }
    
    /**
     * Called only after the event loop ends. Only images this form created are disposed here.
     */
    private void disposeImages()
    {
    	if(logoImg != null)
    	   logoImg.dispose();
    	if(hintBtnImg != null)
    		hintBtnImg.dispose();
    	if(nextBtnImg != null)
    		nextBtnImg.dispose();
    }
    
    private void addButtonComponent()
    {
    	getNextWordBtn = new Button(innerWindow, SWT.PUSH | SWT.CENTER);
    	getNextWordBtn.setText(NEXT_BTN_TXT);
    	if(nextBtnImg != null)
    		getNextWordBtn.setImage(nextBtnImg);
    	FormData getNextWordBtnLData = new FormData();
    	getNextWordBtnLData.width = BTN_WIDTH;
    	getNextWordBtnLData.height = BTN_HEIGHT;
    	// FormAttachment(0, 1000, 340) means 0/1000 of the parent plus 340 pixels, so the position
    	// is a fixed pixel offset. The Next button sits at x=340, y=105, and the hint button at
    	// x=340, y=330.
    	getNextWordBtnLData.left = new FormAttachment(0, 1000, 340);
    	getNextWordBtnLData.top = new FormAttachment(0, 1000, 105);
    	getNextWordBtn.setLayoutData(getNextWordBtnLData);
    	getNextWordBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
	    getNextWordBtn.setToolTipText("Next / Pass");
    	
	    
	    hintBtn = new Button(innerWindow, SWT.PUSH | SWT.CENTER);
	    hintBtn.setText(HINT_BTN_TXT);
	    // Without an image the button keeps only the "Hint" text set above.
	    if(hintBtnImg != null)
	    	hintBtn.setImage(hintBtnImg);
	    FormData hintBtnLData = new FormData();
	    hintBtnLData.width = BTN_WIDTH;
	    hintBtnLData.height = BTN_HEIGHT;
	    hintBtnLData.left = new FormAttachment(0, 1000, 340);
	    hintBtnLData.top = new FormAttachment(0, 1000, 330);
	    hintBtn.setLayoutData(hintBtnLData);
	    hintBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
	    hintBtn.setToolTipText("get a hint for the word");
    }
     
    private void addTextBoxComponent()
    {
    	currentWordText = new Text(innerWindow, SWT.BORDER | SWT.CENTER);
    	FormData currentWordTextLData = new FormData();
    	// The word box is 399x55 at (28,35), just under its label at y=14.
    	currentWordTextLData.width = 399;
    	currentWordTextLData.height = 55;
    	currentWordTextLData.left = new FormAttachment(0, 1000, 28);
    	currentWordTextLData.top = new FormAttachment(0, 1000, 35);
    	currentWordText.setLayoutData(currentWordTextLData);
    	currentWordText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, 20, COMPONENT_TXT_NORM, false, false));
    	currentWordText.setForeground(SWTResourceManager.getColor(0xFF, 0x3C, 0x3C));
   	
    	// SWT.MULTI lets the hint span several lines; the box is 163 pixels high, starting at
    	// y=157 below its label at y=135.
    	hintText = new Text(innerWindow, SWT.BORDER | SWT.MULTI | SWT.CENTER);
    	FormData hintTextLData = new FormData();
    	hintTextLData.width = 399;
    	hintTextLData.height = 163;
    	hintTextLData.left = new FormAttachment(0, 1000, 28);
    	hintTextLData.top = new FormAttachment(0, 1000, 157);
    	hintText.setLayoutData(hintTextLData);
     	
    }
    
    private void addLabelComponent()
    {	
    	currentWordLabel = new Label(innerWindow, SWT.NONE);
    	currentWordLabel.setText("Current Word");
    	FormData currentWordLabelLData = new FormData();
    	currentWordLabelLData.width = 110;
    	currentWordLabelLData.height = 21;
    	currentWordLabelLData.left = new FormAttachment(0, 1000, 28);
    	currentWordLabelLData.top = new FormAttachment(0, 1000, 14);
    	currentWordLabel.setLayoutData(currentWordLabelLData);
    	currentWordLabel.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
    	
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
    
    /**
     * Enabled state follows two config flags. An enabled button gets its image; a disabled one
     * gets a short text label instead.
     */
    private void setEnableComponents(){
    	ConfigFileHandler conf = ConfigFileHandler.getInstance();
    	
    	if(conf.isEnablePresenterHint()){
    		hintBtn.setEnabled(true);
    	    hintBtn.setImage(hintBtnImg);
    	}else{
    		hintBtn.setEnabled(false);
    		hintBtn.setText("hint");
    	}
    	
    	if(conf.isAddToDictionary()){
    		addWordBtn.setEnabled(true);
    		addWordBtn.setImage(addWordBtnImg);
    	}else{
    		addWordBtn.setEnabled(false);
    		addWordBtn.setText("Add");
    	}
    }
    
    /* Public Methods */
	@Override
	public int run() {
        // The shell is final because the add-word listener uses it as the parent of its warning
        // MessageBox.
        final Shell shell = new Shell(display, SWT.ON_TOP | SWT.CLOSE | SWT.TITLE);
        
        SWTResourceManager.registerResourceUser(shell);
		
        // These steps must stay in this order. The image resources and the inner window come from
        // the base class before this form's images and widgets are added to innerWindow.
        createImageResource();
        prepareGUI(shell);
                
        loadImages();
        
        addButtonComponent();
        addTextBoxComponent();
        addLabelComponent();
        
       
        //show the current word if possible
        GameSet.dictionarySpaceOperations.readCurrentWord();
        // The word box is filled directly here because addTextBoxComponent has already run; if
        // there is no current word it stays empty.
        if(GameSet.getCurrentWord() != null)
        	this.currentWordText.setText(GameSet.getCurrentWord());
        
        
        
        // The logo is painted at (20,320) of innerWindow on every repaint instead of being held by
        // a widget; nothing is drawn when it failed to load.
        innerWindow.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent evt)
            {
          	  if(logoImg != null)
          	     evt.gc.drawImage(logoImg, 20, 320);
            }
        });
        
        // goBtn and addWordBtn come from the inherited button helpers, so they are checked for
        // null before listeners are attached.
        if(goBtn != null)
        {
        	goBtn.addMouseListener(new MouseAdapter()
                    {
                        public void mouseUp(MouseEvent evt)
                        {
                      	  GameSet.dictionarySpaceOperations.performResetGame();
                        }
                    });
        }
        
        if(addWordBtn != null)
        {
        	addWordBtn.addMouseListener(new MouseAdapter()
      		  	  {
        			  public void mouseUp(MouseEvent evt)
        			  {
        				 // The word comes from the word box and the definition from the hint box.
        				 // Only the word is checked: for example, word "apple" with an empty hint
        				 // box calls doAddDic("apple", ""), while an empty word only shows the
        				 // warning.
        				 String word = getCurrentWordText();
        				 String def = getHintText();
        				 if(word==null || word.equals(""))
        				 {
        					MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        				    messageBox.setMessage("Please, provide a word and a definition.");
        				    messageBox.setText("WARNING");
        				    messageBox.open();
        				 }
        				 else
        					GameSet.dictionarySpaceOperations.doAddDic(word, def);  
        			  }
                    });
        }
        
        if(getNextWordBtn != null)
        { 
        	getNextWordBtn.addMouseListener(new MouseAdapter()
		  	  {
	  			  public void mouseUp(MouseEvent evt)
	  			  {
	  				GameSet.dictionarySpaceOperations.performGetNextWord();
	  			  }
               });
        }
        if(hintBtn != null){
        	hintBtn.addMouseListener(new MouseAdapter()
        	{
        		public void mouseUp(MouseEvent evt){
        			// Returns at once when no word is set, for example after endGameEvent or
        			// resetGameEvent have nulled it.
        			if(GameSet.getCurrentWord()==null){
        				//No word Available
        				return;
        			}
        				
        			
        			// An audience hint takes priority. Otherwise a dictionary hint is read into
        			// GameSet and shown; if both are null, the hint box keeps its old text.
        			String aud_hint = GameSet.dictionarySpaceOperations.getAudienceHint();
        			if(aud_hint != null)
        			  setHintText(aud_hint);
        			else{
        			  GameSet.dictionarySpaceOperations.readDictionaryHint();
        			  String hint = GameSet.getCurrentHint();
        			  if(hint != null)
        				setHintText(hint);  
        			 }
        		}
        	});
        }

    	// Runs after all buttons exist, because it dereferences hintBtn and addWordBtn without
    	// null checks.
    	setEnableComponents();
                
        shell.open();

        // run() blocks here, dispatching UI events until the window is closed.
        while (!shell.isDisposed())
        {
   	        if (!display.readAndDispatch()) display.sleep();
        }
       
        // Cleanup follows setup in reverse: this form's images, then the base class image
        // resources, then the shell. return_val is not assigned in this class.
        disposeImages();
        freeImageResource();
        shell.dispose();
    	return return_val;
	}

}
