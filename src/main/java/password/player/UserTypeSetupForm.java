/*
 * Shows a window where the player picks one of three roles (presenter, guesser or audience) with
 * radio buttons, and stores the choice as an integer code in the ConfigFileHandler instance. The
 * run method builds the shell and the inherited frame, then adds a logo, a titled group and its
 * three buttons. It wires the listeners, preselects the button that matches the stored code, and
 * blocks in the SWT event loop until the window is closed. Images and other resources are released
 * only after that loop ends.
 */
package password.player;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class UserTypeSetupForm extends UISetUpForm{
	public static final String DEFAULT_TITLE_PHRASE = "User Type Setup Menu";
	public static final String GROUP_COMPONENT_TXT = 
		"Which role do you want to play?";
	private Group userTypeSelectionGroup;
	private Button guesserBtn;
	private Button audienceBtn;	
	private Button presenterBtn;
	
	/**
	 * Set by loadImages. logoImg stays null when neither source yields an image, and the paint
	 * listener checks for that before drawing.
	 */
	ImageData logoImgData = null;
	Image logoImg = null;	
	
	public UserTypeSetupForm(Display display){
		super(display);
		super.setWindowTitle(DEFAULT_TITLE_PHRASE);
	}
	
	private UserTypeSetupForm(){
		super(null);
	}
	
	/**
	 * Tries getStreamImage first. Only when that returns null does it read ImageData from
	 * RESOURCES_PATH + USER_TYPE_PAGE_PIC and build an Image on the display. If both fail, the
	 * logo stays null and nothing is drawn.
	 */
	private void loadImages(){
		logoImg = getStreamImage(USER_TYPE_PAGE_PIC);
		if ( logoImg == null ){
			logoImgData = getImgData(RESOURCES_PATH + USER_TYPE_PAGE_PIC, this.getClass().getName());
			if ( logoImgData != null ){
				logoImg = new Image(display, logoImgData);
			}
			else{
				logoImg = null;
			}
		}
	}

	/**
	 * SWT images hold native resources that the garbage collector does not free, so the logo is
	 * released explicitly after the event loop.
	 */
	private void disposeImages(){
		if ( logoImg != null )
			logoImg.dispose();
	}

	private void addGroupComponent(){
		// The group is a child of innerWindow, so this must run before addButtonComponent, whose
		// buttons are children of this group.
		userTypeSelectionGroup = new Group(innerWindow, SWT.NONE);
		FormLayout userTypeSelectionGroupLayout = new FormLayout();
		userTypeSelectionGroup.setLayout(userTypeSelectionGroupLayout);
		userTypeSelectionGroup.setText(GROUP_COMPONENT_TXT);
		FormData userTypeSelectionGroupLData = new FormData();
		userTypeSelectionGroupLData.width = 409;
		userTypeSelectionGroupLData.height = 119;
		// Positions are in thousandths of the parent's size: left at 59/1000 of the width and top
		// at 105/1000 of the height, for example 59 px and 105 px in a 1000x1000 area.
		userTypeSelectionGroupLData.left =  new FormAttachment(59, 1000, 0);
		userTypeSelectionGroupLData.top =  new FormAttachment(105, 1000, 0);
		userTypeSelectionGroup.setLayoutData(userTypeSelectionGroupLData);
		userTypeSelectionGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT,GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
		userTypeSelectionGroup.setForeground(SWTResourceManager.getColor(0, 0, 160));
	}

	private void addButtonComponent(){
		
		// All three radios share one Group parent, so SWT keeps at most one of them selected.
		// Their on-screen order comes from the top offsets, not from creation order: presenter at
		// 17, guesser at 52 and audience at 87 pixels.
		audienceBtn = new Button(userTypeSelectionGroup, SWT.RADIO | SWT.LEFT);
		FormData audienceBtnLData = new FormData();
		audienceBtnLData.width = 300;
		audienceBtnLData.height = 14;
		audienceBtnLData.left =  new FormAttachment(0, 1000, 11);
		audienceBtnLData.top =  new FormAttachment(0, 1000, 87);
		audienceBtn.setLayoutData(audienceBtnLData);
		audienceBtn.setText("I will participate the game as an audience.");					
		
		guesserBtn = new Button(userTypeSelectionGroup, SWT.RADIO | SWT.LEFT);
		FormData guesserBtnLData = new FormData();
		guesserBtnLData.width = 300;
		guesserBtnLData.height = 14;
		guesserBtnLData.left =  new FormAttachment(0, 1000, 11);
		guesserBtnLData.top =  new FormAttachment(0, 1000, 52);
		guesserBtn.setLayoutData(guesserBtnLData);
		guesserBtn.setText("I will play the game as a guesser.");
				
		presenterBtn = new Button(userTypeSelectionGroup, SWT.RADIO | SWT.LEFT);
		FormData presenterBtnLData = new FormData();
		presenterBtnLData.width = 300;
		presenterBtnLData.height = 14;
		presenterBtnLData.left =  new FormAttachment(0, 1000, 11);
		presenterBtnLData.top =  new FormAttachment(0, 1000, 17);
		presenterBtn.setLayoutData(presenterBtnLData);
		presenterBtn.setText("I will play the game as a presenter.");
	}
	

	@Override
	public int run(){
		final Shell shell;
		
		shell = new Shell(display, SWT.ON_TOP | SWT.TITLE | SWT.CLOSE );
		
		SWTResourceManager.registerResourceUser(shell);
		/////////////////////////////////////////////////////////////////
		// resources
		/////////////////////////////////////////////////////////////////
		super.createImageResource();
		
		super.prepareGUI(shell);

		
		loadImages();
		addGroupComponent();		
		addButtonComponent();

		ConfigFileHandler conf = ConfigFileHandler.getInstance();
		/////////////////////////////////////////////////////////////////
		// ok button listener
		// close window
		/////////////////////////////////////////////////////////////////
		if (okBtn != null){
			// Only attached when the frame supplied an OK button. Closing the shell on mouse
			// release ends the event loop further down.
			okBtn.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent evt) {
				shell.close();
			}
		  });
		}
    
		/////////////////////////////////////////////////////////////
		// paint listener
		/////////////////////////////////////////////////////////////
		innerWindow.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent evt){
				if(logoImg != null){
					// Drawn at a fixed pixel position inside innerWindow on every repaint, so the
					// image must stay alive until the loop ends.
					evt.gc.drawImage(logoImg, 250, 310);
				}
			}
		});

		/////////////////////////////////////////////////////////////
		// button listener
		// user types: 1 presenter, 2 guesser, 3 audience
		/////////////////////////////////////////////////////////////
		presenterBtn.addSelectionListener(new SelectionAdapter() {
			// Each pick writes its code at once, so the config holds the latest choice even if the
			// window is closed from the title bar instead of OK.
			public void widgetSelected(SelectionEvent evt) {
				conf.setUserType(1);				
			}
		});
		guesserBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				conf.setUserType(2);				
			}
		});		
		audienceBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				conf.setUserType(3);				
			}
		});
		
		/////////////////////////////////////////////////////////////////
		// initial configuration
		/////////////////////////////////////////////////////////////////
		switch (conf.getUserType()){
			// setSelection does not fire selection events, so preselecting here leaves the stored
			// code unchanged. Any code other than 1 to 3 leaves all three buttons clear.
			case 1:
				presenterBtn.setSelection(true);
				break;
			case 2:
				guesserBtn.setSelection(true);
				break;
			case 3:
				audienceBtn.setSelection(true);
				break;
			default:
		}	

		/////////////////////////////////////////////////////////////////////
		// GUI starts
		////////////////////////////////////////////////////////////////////

		shell.open();

		// Blocks run until the shell is disposed, whether through OK or the close button. When no
		// events are pending, the thread sleeps.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}	

		// Cleanup happens only after the loop, so the paint listener never draws a disposed image.
		disposeImages();

		super.freeImageResource();
		
		shell.dispose();
		// Logs the final code, for example 2 after picking guesser. run returns 0 in every case.
		System.err.println("User Type is " + conf.getUserType());
		return 0;
	}

}
