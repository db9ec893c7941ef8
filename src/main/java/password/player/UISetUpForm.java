/*
 * Provides the shared frame for setup dialogs: fixed inner window geometry, title labels on the
 * shell and a single OK button. Subclasses build their own content into the inner window and
 * supply run(). The second label shows getWindowTitle() when the labels are built, so it shows the
 * title that the subclass constructor sets, as UIServerSetupForm does with its menu title.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class UISetUpForm extends UIPWDWindowForm { 
	/* Constants */
	private static final int INNER_WINDOW_WIDTH = 464; 
	private static final int INNER_WINDOW_HEIGHT = 436; 
	private static final int TOP_OFFSET = 91;
	private static final int LEFT_OFFSET = 14;
	
	/* Constructor */
	protected UISetUpForm(Display display) {
		super(display);
	}
	
	//disable default construct
	private UISetUpForm()
	{
		super(null);
	}

	@Override
	protected void addShellWindowButtons(Shell shell) {
		// Setup windows get only an OK button, unlike the presenter's role, setup, go and add-word
		// buttons.
		addOkButton(shell);
	}
	

	/* GUI Component add-in */
	protected void addOkButton(Shell shell)
	{
		okBtn = new Button(shell, SWT.PUSH | SWT.CENTER);
    	FormData OkBtnLData = new FormData();
    	OkBtnLData.width = BTN_WIDTH;
    	OkBtnLData.height = BTN_HEIGHT;
    	// The OK button is at the fixed pixel position (383,534), just below the inner window's
    	// bottom edge at y=527.
    	OkBtnLData.left = new FormAttachment(0, 1000, 383);
    	OkBtnLData.top = new FormAttachment(0, 1000, 534);
    	okBtn.setLayoutData(OkBtnLData);
    	okBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
    	okBtn.setText("OK");
    	// Without the image the button shows only its "OK" text.
    	if(okBtnImage != null)
     	   okBtn.setImage(okBtnImage);
	}

	@Override
	protected void addTitleLabels(Shell shell)
	{
        gameTitleLabel = new Label(shell, SWT.NONE);
        FormData gameTitleLabelLData = new FormData();
        gameTitleLabelLData.width = 196;
        gameTitleLabelLData.height = 42;
        gameTitleLabelLData.left = new FormAttachment(0, 1000, 14);
        gameTitleLabelLData.top = new FormAttachment(0, 1000, 21);
        gameTitleLabel.setLayoutData(gameTitleLabelLData);
        gameTitleLabel.setText("VT Password");
        // Both labels sit on the shell, so they take the outer window's background color to blend
        // in.
        gameTitleLabel.setBackground(SWTResourceManager.getColor(OUTER_WINDOW_COLOR_R, OUTER_WINDOW_COLOR_G, OUTER_WINDOW_COLOR_B));
        gameTitleLabel.setFont(SWTResourceManager.getFont(TITLE_FONT, TITLE_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
        
        setupTypeLabel = new Label(shell, SWT.NONE);
    	FormData setupTypeLabelLData = new FormData();
    	setupTypeLabelLData.width = 175;
    	setupTypeLabelLData.height = 21;
    	setupTypeLabelLData.left = new FormAttachment(0, 1000, 313);
    	setupTypeLabelLData.top = new FormAttachment(0, 1000, 63);
    	setupTypeLabel.setLayoutData(setupTypeLabelLData);
    	// The text is read once, when the label is built.
    	setupTypeLabel.setText(getWindowTitle());
    	setupTypeLabel.setBackground(SWTResourceManager.getColor(OUTER_WINDOW_COLOR_R, OUTER_WINDOW_COLOR_G, OUTER_WINDOW_COLOR_B));
    	setupTypeLabel.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, SWT.NORMAL, false, false));
	}
	
	
	@Override
	protected int getInnerWindowTopOffset() {
		return TOP_OFFSET;
	}

	@Override
	protected int getInnerWindowLeftOffset() {
		return LEFT_OFFSET;
	}

	@Override
	protected int getInnerWindowWidth() {
		return INNER_WINDOW_WIDTH;
	}

	@Override
	protected int getInnerWindowHeight() {
		return INNER_WINDOW_HEIGHT;
	}

}
