/*
 * Shows a setup dialog in which the user types a tuple server address and connects to it. The text
 * box starts with a placeholder phrase that is cleared on the first click. Both the Enter key and
 * the connect button call performConnectServer, which checks the address format, stores the
 * address in the config and tries to connect. Only a result of 1 closes the shell, and run() then
 * returns that value from return_val. The inherited OK button is hidden, so the window closes only
 * after a successful connect or through the title bar close button.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UIServerSetupForm extends UISetUpForm {
	/* Constants */
	public static final String DEFAULT_TEXT_BOX_PHRASE = "Please, type in a server address here!";
	public static final String DEFAULT_TITLE_PHRASE = "Server Info Setup Menu";
	public static final String GROUP_COMPONENT_TXT = "Which server do you want to connect?";
	public static final String CONNECT_BTN_TXT = "connect";
	public static final String CONNECT_BTN_TOOLTIP = "connect to tuple server";
	
	/* Widgets */
	private Group serverInfoGroup = null;
	private Text serverAddressInputBox = null;
	private Button connectBtn = null;
	
	/* text box content */
	private String serverAddress = DEFAULT_TEXT_BOX_PHRASE;
	
	/* Images */
    private ImageData logoImgData = null;
    private ImageData connectBtnImgData = null;
    
    private Image logoImage = null;
    private Image connectBtnImage = null;

    
	/* Constructor */
	public UIServerSetupForm(Display display)
	{
		super(display);
		setWindowTitle(DEFAULT_TITLE_PHRASE);
	}
	
	//disable default constructor
	private UIServerSetupForm()
	{
		super(null);
	}
	
	
	/* GUI Constructing */
    private void loadImages()
    {
   	
    	// Same fallback as in the presenter form: try the stream first, then the resources path.
    	// The connect button reuses the Next button picture.
    	logoImage = getStreamImage(PASSWORD_LOGO_PIC);
    	if(logoImage==null)
    	{
      	  logoImgData = getImgData(RESOURCES_PATH + PASSWORD_LOGO_PIC, this.getClass().getName());
    	  if(logoImgData != null)
    	  logoImage = new Image(display, logoImgData);
    	  else
    		logoImage = null;
    	}
    	    	    	
    	connectBtnImage = getStreamImage(NEXT_BTN_PIC);
    	if(connectBtnImage == null)
    	{
      	  connectBtnImgData = getImgData(RESOURCES_PATH + NEXT_BTN_PIC, this.getClass().getName());
    	  if(connectBtnImgData != null)
    		  connectBtnImage = new Image(display, connectBtnImgData);
    	  else
    		  connectBtnImage = null;
    	}
    }
	
    
    private void disposeImages()
    {    	
    	if(logoImage != null)
    		logoImage.dispose();
    	if(connectBtnImage != null)
    		connectBtnImage.dispose();
    }
	
	
	private void addGroupComponent()
	{
		serverInfoGroup = new Group(innerWindow, SWT.NONE);
		FormLayout ServerInfoGroupLayout = new FormLayout();
    	serverInfoGroup.setLayout(ServerInfoGroupLayout);
    	serverInfoGroup.setText(GROUP_COMPONENT_TXT);
    	FormData ServerInfoGroupLData = new FormData();
    	ServerInfoGroupLData.width = 409;
    	ServerInfoGroupLData.height = 98;
    	// Unlike the presenter form's fixed offsets, this uses a fraction of the parent: 59/1000
    	// of the width and 105/1000 of the height. With a 464-wide inner window, 59/1000 comes to
    	// about 27 pixels.
    	ServerInfoGroupLData.left = new FormAttachment(59, 1000, 0);
    	ServerInfoGroupLData.top = new FormAttachment(105, 1000, 0);
    	serverInfoGroup.setLayoutData(ServerInfoGroupLData);
    	serverInfoGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
    	serverInfoGroup.setForeground(SWTResourceManager.getColor(0x0, 0x0, 0xA0));
	}
	
	private void addTextBoxComponent()
	{
		FormData ServerAddressInputBoxLData = new FormData();
    	ServerAddressInputBoxLData.width = 380;
    	ServerAddressInputBoxLData.height = 22;
    	// Both edges on each axis are attached (left at 37/1000 and right at 966/1000 of the
    	// group, top at 178/1000 and bottom at 464/1000), so the box stretches with the group.
    	ServerAddressInputBoxLData.left = new FormAttachment(37, 1000, 0);
    	ServerAddressInputBoxLData.right = new FormAttachment(966, 1000, 0);
    	ServerAddressInputBoxLData.top = new FormAttachment(178, 1000, 0);
    	ServerAddressInputBoxLData.bottom = new FormAttachment(464, 1000, 0);
    	// The parent is serverInfoGroup, so addGroupComponent must run before this method and
    	// before addButtonComponent; run() keeps that order.
    	serverAddressInputBox = new Text(serverInfoGroup, SWT.BORDER);
    	serverAddressInputBox.setLayoutData(ServerAddressInputBoxLData);
    	serverAddressInputBox.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_IBEAM));
    	serverAddressInputBox.setText(serverAddress);
	}
	
	private void addButtonComponent()
	{	
		connectBtn = new Button(serverInfoGroup, SWT.PUSH | SWT.CENTER);
		FormData ConnectBtnLData = new FormData();
		ConnectBtnLData.left =  new FormAttachment(0, 1000, 298);
		ConnectBtnLData.top =  new FormAttachment(0, 1000, 51);
		ConnectBtnLData.width = BTN_WIDTH;
		ConnectBtnLData.height = BTN_HEIGHT;
		connectBtn.setLayoutData(ConnectBtnLData);
		connectBtn.setText(CONNECT_BTN_TXT);
		if(connectBtnImage != null)
			connectBtn.setImage(connectBtnImage);
		connectBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
		connectBtn.setToolTipText(CONNECT_BTN_TOOLTIP);
	}
	
	
	/* Public Methods */
	public void setServerAddress(String address)
	{
		this.serverAddress = address;
	}
	
	@Override
	public int run() {

        final Shell shell = new Shell(display, SWT.ON_TOP | SWT.CLOSE | SWT.TITLE);
        
        SWTResourceManager.registerResourceUser(shell);
		
        createImageResource();
        prepareGUI(shell);
                
        loadImages();
        		
		addGroupComponent();        
        addButtonComponent();
        addTextBoxComponent();
        
        
        innerWindow.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent evt)
            {
          	  if(logoImage != null)
          	     evt.gc.drawImage(logoImage, 180, 255);
            }
        });
        
        
        serverAddressInputBox.addKeyListener(new KeyListener(){

			@Override
			public void keyPressed(KeyEvent evt) {
               // Enter in the box works the same as clicking connect.
               if(evt.keyCode == '\r'){
            	   performConnectServer(shell);
               }
				
			}

			@Override
			public void keyReleased(KeyEvent e) {
				
			}
        	
        });
        
        
        serverAddressInputBox.addMouseListener(new MouseAdapter(){
        	public void mouseDown(MouseEvent evt)
        	{
        		// Clears the box only while it still holds the exact placeholder, so text the user
        		// has typed is never erased by a click.
        		if(serverAddressInputBox.getText().equals(DEFAULT_TEXT_BOX_PHRASE))
        			serverAddressInputBox.setText("");
        	}
        });
        
        
            
        connectBtn.addMouseListener(new MouseAdapter() 
        {
		  public void mouseUp(MouseEvent evt){
			  performConnectServer(shell);
		  }   	
		});
        
        
        // Hidden so that closing goes through a successful connect instead of OK.
        okBtn.setVisible(false);
        
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        disposeImages();
        freeImageResource();
        shell.dispose();
        System.out.println(".......closing server connection window");
    	return return_val;
	}
	
	/**
	 * The same box text is read for both the format check and the stored address. When the format
	 * passes, the connect result goes into return_val; after a failed attempt that value stays
	 * there if the user then closes the window. When the format fails, no connection is tried and
	 * the box is emptied and focused for a new entry.
	 */
	private void performConnectServer(Shell shell){
		boolean isFormatOK = ServerConnectionHandler.checkAddressFormat(serverAddressInputBox.getText());
		if(isFormatOK){
			ConfigFileHandler conf = ConfigFileHandler.getInstance();
			conf.setServerAddress(serverAddressInputBox.getText());
			
			return_val = ServerConnectionHandler.connectServer();
			// Closing the shell ends the event loop in run(), which then returns 1.
			if(return_val == 1)
			  shell.close();
			else{
				MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			    messageBox.setMessage("Could not connect the server, please try again.");
			    messageBox.setText("WARNING");
			    messageBox.open();
			}
			
		}else{
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		    messageBox.setMessage("Please, type in a valid server address.");
		    messageBox.setText("WARNING");
		    messageBox.open();
		    
		    serverAddressInputBox.setText("");
		    serverAddressInputBox.setFocus();
		}
	}

}
