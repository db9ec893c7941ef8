/*
 * Fills the shared window frame with the player layout: a 464 x 478 inner window 14 px from the
 * left and 49 px from the top, optional buttons in one row, and a title label showing the window
 * title. Subclasses choose which buttons to add in addShellWindowButtons by reusing the builders
 * here, and they implement the game event callbacks. The builders read the images loaded by
 * createImageResource and the fonts set by setPlatformSpecificGUIsettings, and they leave an image
 * off when it is still null.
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

public abstract class UIPlayerForm extends UIPWDWindowForm
{
  /**
   * The inner window spans x 14..478 and y 49..527 of the 500 x 620 shell, leaving a 7 px gap
   * above the button row at 534.
   */
  private static final int INNER_WINDOW_WIDTH = 464;
  private static final int INNER_WINDOW_HEIGHT = 478;
  
  private static final int TOP_OFFSET = 49;
  private static final int LEFT_OFFSET = 14;

  public abstract void newWordEvent();
  public abstract void resetGameEvent();
  public abstract void endGameEvent();
  public abstract void newHintEvent();
  public abstract void dictionaryChangeEvent();
  
  /**
   * Optional hook with an empty default, unlike the abstract events above it.
   */
  public void pingEvent() {}
  
  protected UIPlayerForm(final Display display) 
  {
    super(display);
  }
  private UIPlayerForm()
  {
    super(null);
  }

  protected int getInnerWindowTopOffset()
  {
    return TOP_OFFSET;
  }

  protected int getInnerWindowLeftOffset()
  {
    return LEFT_OFFSET;
  }

  protected int getInnerWindowWidth()
  {
    return INNER_WINDOW_WIDTH;
  }

  protected int getInnerWindowHeight()
  {
    return INNER_WINDOW_HEIGHT;
  }
  
  protected void addRoleChangeButton(final Shell shell)
  {
    // All buttons share a top of 534 px and a 100 x 42 size. Their left edges sit at 765, 515, 265
    // and 15 thousandths of the shell's client width, a quarter apart, so role change is rightmost
    // and go is leftmost.
    roleChangeBtn = new Button(shell, SWT.PUSH | SWT.CENTER);
    FormData roleChangeLData = new FormData();
    // 765/1000 of the width plus 0 px; in a client area 480 px wide that gives a left edge at 367
    // px.
    roleChangeLData.left = new FormAttachment(765, 1000, 0);
    roleChangeLData.top = new FormAttachment(0, 1000, 534);
    roleChangeLData.width = BTN_WIDTH;
    roleChangeLData.height = BTN_HEIGHT;
    roleChangeBtn.setLayoutData(roleChangeLData);
    roleChangeBtn.setText("PlayRole");
    // The text stays as a fallback, and the image is added only when loading succeeded.
    if (roleChangeBtnImg != null)
    {
      roleChangeBtn.setImage(roleChangeBtnImg);
    }
    roleChangeBtn.setFont(SWTResourceManager.getFont(
        COMPONENT_FONT, BTN_TXT_SIZE, 
        COMPONENT_TXT_BOLD, false, false));
    roleChangeBtn.setToolTipText("Select different user types");
  }
  protected void addSetupButton(final Shell shell)
  {
    setupBtn = new Button(shell, SWT.PUSH | SWT.CENTER);
    FormData setupBtnLData = new FormData();
    setupBtnLData.left = new FormAttachment(515, 1000, 0);
    setupBtnLData.top = new FormAttachment(0, 1000, 534);
    setupBtnLData.width = BTN_WIDTH;
    setupBtnLData.height = BTN_HEIGHT;
    setupBtn.setLayoutData(setupBtnLData);
    setupBtn.setText("Setup");
    if (setupBtnImg != null)
    {
      setupBtn.setImage(setupBtnImg);
    }
    setupBtn.setFont(SWTResourceManager.getFont(
        COMPONENT_FONT, BTN_TXT_SIZE, 
        COMPONENT_TXT_BOLD, false, false));
    setupBtn.setToolTipText("Game Configuration Setup");
  }
  protected void addAddWordButton(final Shell shell)
  {
    addWordBtn = new Button(shell, SWT.PUSH | SWT.CENTER);
    FormData addWordBtnLData = new FormData();
    addWordBtnLData.left = new FormAttachment(265, 1000, 0);
    addWordBtnLData.top = new FormAttachment(0, 1000, 534);
    addWordBtnLData.width = BTN_WIDTH;
    addWordBtnLData.height = BTN_HEIGHT;
    addWordBtn.setLayoutData(addWordBtnLData);
    addWordBtn.setText("Add");
    if (addWordBtnImg != null)
    {
      addWordBtn.setImage(addWordBtnImg);
    }
    addWordBtn.setFont(SWTResourceManager.getFont(
        COMPONENT_FONT, BTN_TXT_SIZE, 
        COMPONENT_TXT_BOLD, false, false));
    addWordBtn.setToolTipText("add to the dictionary");
  }
  protected void addGoButton(final Shell shell)
  {
    goBtn = new Button(shell, SWT.PUSH | SWT.CENTER);
    FormData goBtnLData = new FormData();
    goBtnLData.left = new FormAttachment(15, 1000, 0);
    goBtnLData.top = new FormAttachment(0, 1000, 534);
    goBtnLData.width = BTN_WIDTH;
    goBtnLData.height = BTN_HEIGHT;
    goBtn.setLayoutData(goBtnLData);
    goBtn.setText("Start");
    if (goBtnImg != null)
    {
      goBtn.setImage(goBtnImg);
    }
    goBtn.setFont(SWTResourceManager.getFont(
        COMPONENT_FONT, BTN_TXT_SIZE, 
        COMPONENT_TXT_BOLD, false, false));
    goBtn.setToolTipText("Start Game");
  }

  protected void addTitleLabels(final Shell shell) 
  {
    playerTypeLabel = new Label(shell, SWT.NULL);
    FormData playerTypeLabelLData = new FormData();
    playerTypeLabelLData.width = 120;
    playerTypeLabelLData.height = 42;
    // With the right edge fixed at 450 px and a width of 120, the label spans x 330..450. Its top
    // at 7 plus a height of 42 ends at 49, exactly where the inner window starts.
    playerTypeLabelLData.right = new FormAttachment(0, 1000, 450);
    playerTypeLabelLData.top = new FormAttachment(0, 1000, 7);
    playerTypeLabel.setLayoutData(playerTypeLabelLData);
    // This reuses the window title, so setWindowTitle has to come before prepareGUI calls this
    // method.
    playerTypeLabel.setText(this.getWindowTitle());
    playerTypeLabel.setBackground(SWTResourceManager.getColor(
            OUTER_WINDOW_COLOR_R, OUTER_WINDOW_COLOR_G,
            OUTER_WINDOW_COLOR_B));
    // It uses the title settings rather than COMPONENT_FONT, so the label is larger than the
    // buttons: 21 vs 12 on MAC_OS and 18 vs 8 otherwise.
    playerTypeLabel.setFont(SWTResourceManager.getFont(
        TITLE_FONT, TITLE_TXT_SIZE, 
        COMPONENT_TXT_BOLD, false, false));
  }
}
