/*
 * Builds the common frame shared by each window. It makes a fixed-size shell with an outer
 * background colour and a program icon, then adds an inner composite placed by the offsets and
 * size a subclass supplies, then the buttons and title labels the subclass adds. Font names and
 * text sizes come from static fields that setPlatformSpecificGUIsettings fills from the OS name,
 * and they hold null names and -1 sizes until it runs. Each picture is looked up first on the
 * classpath, then as a file in the working directory, then under the resources folder. prepareGUI
 * sets the build order and wires the role-change and setup buttons to close the shell, leaving a
 * code in return_val.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class UIPWDWindowForm
{
  /**
   * RGB of the shell background, reused for the title label so that the label blends into the
   * frame.
   */
  protected static final int OUTER_WINDOW_COLOR_R = 159;
  protected static final int OUTER_WINDOW_COLOR_G = 150;
  protected static final int OUTER_WINDOW_COLOR_B = 169;

  /**
   * RGB of the inner composite created by addInnerWindow.
   */
  protected static final int INNER_WINDOW_COLOR_R = 235;
  protected static final int INNER_WINDOW_COLOR_G = 233;
  protected static final int INNER_WINDOW_COLOR_B = 237;

  /**
   * Folder prefix for the last file lookup, resolved against the working directory, e.g.
   * "resources/" + "settings.gif".
   */
  public static final String RESOURCES_PATH = "resources/";

  // resource path inside the jar
  public static final String JAR_RESOURCES_PATH = "";

  /**
   * Plain file names, tried at the classpath root as they stand and then under RESOURCES_PATH;
   * PROGRAM_ICON2 is the icon chosen when PLATFORM is MAC_OS.
   */
  protected static final String PROGRAM_ICON = "icon.jpg";
  protected static final String PROGRAM_ICON2 = "iconPW.jpg";
  protected static final String PASSWORD_LOGO_PIC = "PasswordLogo.jpg";
  protected static final String BUILDER_LOGO_PIC = "builderLogo.jpg";
  protected static final String USER_TYPE_PAGE_PIC = "userRole.jpg";
  protected static final String NEXT_BTN_PIC = "forward_nav.gif";
  protected static final String GAME_MODE_PAGE_PIC = "setting.jpg";
  protected static final String HINT_BTN_PIC = "help.gif";
  protected static final String PLUS_BTN_PIC = "add.gif";
  protected static final String MINUS_BTN_PIC = "minus.gif";
  protected static final String OK_BTN_PIC = "step_done.gif";
  protected static final String SETUP_BTN_PIC = "settings.gif";
  protected static final String GO_BTN_PIC = "run.gif";
  protected static final String ROLE_BTN_PIC = "refresh_nav.gif";
  protected static final String ADD_WORD_BTN_PIC = "add.gif";
  protected static final String SEND_BTN_PIC = "send.gif";
  protected static final String LOAD_DIC_BTN_PIC = "open.gif";
  protected static final String ADD_TO_DIC_BTN_PIC = "addDic.png";
  protected static final String SAVE_DIC_BTN_PIC = "save.gif";

  // Window component sizes
  protected static final int SHELL_WIDTH = 500;
  /**
   * prepareGUI applies this after pack, so the packed size is always replaced by 500 x 620.
   */
  protected static final int SHELL_HEIGHT = 620;
  /**
   * Size of every button built by UIPlayerForm's add*Button methods.
   */
  protected static final int BTN_WIDTH = 100;
  protected static final int BTN_HEIGHT = 42;


  protected static final int OS_NOT_DEFINED = -1;
  protected static final int MAC_OS = 0;
  protected static final int WIN_OS = 1;
  /**
   * Set only by setPlatformSpecificGUIsettings; prepareGUI compares it with MAC_OS to pick the
   * icon, so before that call any platform gets PROGRAM_ICON.
   */
  protected static int PLATFORM = OS_NOT_DEFINED;

  /**
   * Static and shared by all windows; filled from the MAC_ or WIN_ constants by
   * setPlatformSpecificGUIsettings, and null or -1 until then.
   */
  protected static String COMPONENT_FONT = null;
  protected static String TITLE_FONT = null;
  protected static int TITLE_TXT_SIZE = -1;
  protected static int GROUP_LABEL_TXT_SIZE = -1;
  protected static int BTN_TXT_SIZE = -1;
  protected static int AUD_TXT_BOX_TXT_SIZE = -1;
  protected static int AUD_HINT_BOX_TXT_SIZE = -1;



  /**
   * Passed as the style argument of SWTResourceManager.getFont; 1 matches SWT.BOLD and 0 matches
   * SWT.NORMAL.
   */
  protected static final int COMPONENT_TXT_BOLD = 1;
  protected static final int COMPONENT_TXT_NORM = 0;

  protected static final String MAC_COMPONENT_FONT = "Kristen ITC";
  protected static final String MAC_TITLE_FONT = "Papyrus";
  protected static final int MAC_TITLE_TXT_SIZE = 21;
  protected static final int MAC_GROUP_LABEL_TXT_SIZE = 14;
  protected static final int MAC_BTN_TXT_SIZE = 12;
  protected static final int MAC_AUD_TXT_BOX_TXT_SIZE = 18;
  protected static final int MAC_AUD_HINT_BOX_TXT_SIZE = 12;

  protected static final String WIN_COMPONENT_FONT = "Kristen ITC";
  protected static final String WIN_TITLE_FONT = "Papyrus";
  protected static final int WIN_TITLE_TXT_SIZE = 18;
  protected static final int WIN_GROUP_LABEL_TXT_SIZE = 10;
  protected static final int WIN_BTN_TXT_SIZE = 8;
  protected static final int WIN_AUD_TXT_BOX_TXT_SIZE = 15;
  protected static final int WIN_AUD_HINT_BOX_TXT_SIZE = 8;

  /**
   * These hold the decoded file from the fallback path only, and stay null when the classpath
   * lookup succeeds; the Image fields are what the rest of the code uses.
   */
  private ImageData programIconImgData = null;
  private Image programIconImg = null;
  private ImageData setupBtnImgData = null;
  private ImageData roleChangeBtnImgData = null;
  private ImageData addWordBtnImgData = null;
  private ImageData goBtnImgData = null;
  private ImageData okBtnImgData = null;

  /**
   * Built by createImageResource and released by freeImageResource; each stays null when its
   * picture is found nowhere, and the button builders then show text only.
   */
  protected Image setupBtnImg = null;
  protected Image roleChangeBtnImg = null;
  protected Image addWordBtnImg = null;
  protected Image goBtnImg = null;
  protected Image okBtnImage = null;

  /**
   * Device for images built from ImageData; it is null only when the private constructor is used.
   */
  protected final Display display;

  // Window components
  protected Composite innerWindow;
  protected Button setupBtn = null;
  protected Button goBtn = null;
  protected Button okBtn = null;
  protected Button addWordBtn = null;
  protected Button roleChangeBtn = null;
  protected Label setupTypeLabel;
  protected Label gameTitleLabel;
  protected Label playerTypeLabel;

  // return value
  protected int return_val = 0;
  
  // window title
  protected String windowTitle = null;
  
  // abstract method
  public abstract int run();

  /**
   * Inner window geometry in pixels, read by addInnerWindow; the offsets are absolute distances
   * from the shell's top-left corner.
   */
  protected abstract int getInnerWindowTopOffset();
  protected abstract int getInnerWindowLeftOffset();
  protected abstract int getInnerWindowWidth();
  protected abstract int getInnerWindowHeight();
  /**
   * Called by prepareGUI after the inner window exists; any setupBtn or roleChangeBtn created here
   * is then wired by prepareGUI's listeners.
   */
  protected abstract void addShellWindowButtons(final Shell shell);
  protected abstract void addTitleLabels(final Shell shell);  

  protected UIPWDWindowForm(final Display display)
  {
    this.display = display;
  }

  /**
   * Only code inside this class could call it, so every subclass must pass a display through the
   * protected constructor.
   */
  private UIPWDWindowForm()
  {
    this.display = null;
  }
  
  /**
   * Set this before prepareGUI, which puts it into the shell text; UIPlayerForm also shows it in
   * its title label.
   */
  public final void setWindowTitle (String windowTitle) {
	  this.windowTitle =  windowTitle;
  }

  public final String getWindowTitle () {
	  return windowTitle;
	  
  }
  
  /**
   * Any os.name that does not contain "Mac", such as a Linux name, takes the WIN_ branch. The
   * result is static, so one call configures every window built afterwards.
   */
  public static void setPlatformSpecificGUIsettings()
  {
    String platform = System.getProperty("os.name");
    if (platform.contains("Mac"))
    {
      PLATFORM = MAC_OS;
      COMPONENT_FONT = MAC_COMPONENT_FONT;
      TITLE_FONT = MAC_TITLE_FONT;
      TITLE_TXT_SIZE = MAC_TITLE_TXT_SIZE;
      GROUP_LABEL_TXT_SIZE = MAC_GROUP_LABEL_TXT_SIZE;
      BTN_TXT_SIZE = MAC_BTN_TXT_SIZE;
      AUD_TXT_BOX_TXT_SIZE = MAC_AUD_TXT_BOX_TXT_SIZE;
      AUD_HINT_BOX_TXT_SIZE = MAC_AUD_HINT_BOX_TXT_SIZE;
    }
    else
    {
      PLATFORM = WIN_OS;
      COMPONENT_FONT = WIN_COMPONENT_FONT;
      TITLE_FONT = WIN_TITLE_FONT;
      TITLE_TXT_SIZE = WIN_TITLE_TXT_SIZE;
      GROUP_LABEL_TXT_SIZE = WIN_GROUP_LABEL_TXT_SIZE;
      BTN_TXT_SIZE = WIN_BTN_TXT_SIZE;
      AUD_TXT_BOX_TXT_SIZE = WIN_AUD_TXT_BOX_TXT_SIZE;
      AUD_HINT_BOX_TXT_SIZE = WIN_AUD_HINT_BOX_TXT_SIZE;
    }
  }

  /**
   * Tries the classpath root first, so a name packed into a jar is found there, and otherwise
   * opens the name as a file relative to the working directory. It returns null when neither
   * exists; the caller closes the stream it gets.
   */
  protected InputStream getImageStream(final String strName) {
    InputStream imageStream = null;

    // to run from jar
    imageStream = getClass().getClassLoader().getResourceAsStream(strName);

    if (imageStream == null) {
      try {
        imageStream = new FileInputStream(strName);
      } catch (FileNotFoundException e) {
        return null;
      }
    }
    return imageStream;
  }

  /**
   * The image read from getImageStream, or null when there is no such stream; the stream is
   * closed once the image is built.
   */
  protected Image getStreamImage(final String strName) {
    InputStream imageStream = getImageStream(strName);
    if (imageStream == null) {
      return null;
    }
    try {
      return new Image(null, imageStream);
    } finally {
      // Because this is in finally, the stream is also closed when the Image constructor throws on
      // unreadable data.
      try {
        imageStream.close();
      } catch (IOException e) {
        // closing failed; the image is already built
      }
    }
  }

  protected void createImageResource() {
    // Each stream is opened once and closed after the Image is built. The classpath copy wins,
    // and the resources folder is used only when the stream lookup failed.
    setupBtnImg = getStreamImage(SETUP_BTN_PIC);
    // Each picture is tried three ways: e.g. "settings.gif" on the classpath, then as a
    // working-directory file through getImageStream, and last as "resources/settings.gif" through
    // getImgData.
    if (setupBtnImg == null) {
      setupBtnImgData = getImgData(RESOURCES_PATH + SETUP_BTN_PIC,
          (getClass()).getName());
      if (setupBtnImgData != null) {
        setupBtnImg = new Image(display, setupBtnImgData);
      } else {
        setupBtnImg = null;
      }
    }

    roleChangeBtnImg = getStreamImage(ROLE_BTN_PIC);
    if (roleChangeBtnImg == null) {
      roleChangeBtnImgData = getImgData(RESOURCES_PATH + ROLE_BTN_PIC,
          (getClass()).getName());
      if (roleChangeBtnImgData != null) {
        roleChangeBtnImg = new Image(display, roleChangeBtnImgData);
      } else {
        roleChangeBtnImg = null;
      }
    }

    addWordBtnImg = getStreamImage(ADD_WORD_BTN_PIC);
    if (addWordBtnImg == null) {
      addWordBtnImgData = getImgData(RESOURCES_PATH + ADD_WORD_BTN_PIC,
          (getClass()).getName());
      if (addWordBtnImgData != null) {
        addWordBtnImg = new Image(display, addWordBtnImgData);
      } else {
        addWordBtnImg = null;
      }
    }

    goBtnImg = getStreamImage(GO_BTN_PIC);
    if (goBtnImg == null) {
      goBtnImgData = getImgData(RESOURCES_PATH + GO_BTN_PIC,
          (getClass()).getName());
      if (goBtnImgData != null) {
        goBtnImg = new Image(display, goBtnImgData);
      } else {
        goBtnImg = null;
      }
    }

    okBtnImage = getStreamImage(OK_BTN_PIC);
    if (okBtnImage == null) {
      okBtnImgData = getImgData(RESOURCES_PATH + OK_BTN_PIC,
          (getClass()).getName());
      if (okBtnImgData != null) {
        okBtnImage = new Image(display, okBtnImgData);
      } else {
        okBtnImage = null;
      }
    }
  }

  /**
   * Disposes only the five button images, skipping nulls because any picture may have failed to
   * load.
   */
  protected void freeImageResource()
  {
    if (setupBtnImg != null)
      setupBtnImg.dispose();
    if (roleChangeBtnImg != null)
      roleChangeBtnImg.dispose();
    if (addWordBtnImg != null)
      addWordBtnImg.dispose();
    if (goBtnImg != null)
      goBtnImg.dispose();
    if (okBtnImage != null)
      okBtnImage.dispose();
  }

  /**
   * ImageData(String) reads and decodes the file. Any exception, such as a missing or undecodable
   * file, is reported on standard output with the caller's class name and returned as null.
   */
  protected ImageData getImgData(final String imageSource,
      final String className)
  {
    ImageData inData = null;
    try {
      inData = new ImageData(imageSource);
    } catch (Exception e) {
      inData = null;
      System.out.println("@" + className + "::getImgData");
      System.out.println("Failed to load a image file - " + '\"' + imageSource
          + '\"' + '.');
    }
    return inData;
  }

  protected void addInnerWindow(final Shell shell)
  {
    // Create a composite for the player window
    FormData playerWindowLData = new FormData();
    playerWindowLData.width = this.getInnerWindowWidth();
    playerWindowLData.height = this.getInnerWindowHeight();
    // A numerator of 0 over 1000 makes the attachment a fixed pixel offset from the shell edge,
    // e.g. 14 px from the left and 49 px from the top for the player form.
    playerWindowLData.left = new FormAttachment(0, 1000,
        this.getInnerWindowLeftOffset());
    playerWindowLData.top = new FormAttachment(0, 1000,
        this.getInnerWindowTopOffset());
    FormLayout playerWindowLayout = new FormLayout();
    // SWT.NULL is 0, meaning no style bits.
    innerWindow = new Composite(shell, SWT.NULL);
    innerWindow.setLayout(playerWindowLayout);
    innerWindow.setLayoutData(playerWindowLData);
    innerWindow.setBackground(SWTResourceManager.getColor(
            INNER_WINDOW_COLOR_R, INNER_WINDOW_COLOR_G,
            INNER_WINDOW_COLOR_B));

  }
  /**
   * The order matters. The layout is set before children are added, setSize after pack makes the
   * fixed size win, and the inner window exists before the subclass adds buttons and labels. The
   * subclass builders show button images only if createImageResource already loaded them.
   */
  protected void prepareGUI(final Shell shell) {
    FormLayout shellLayout = new FormLayout();
    shell.setLayout(shellLayout); 
    shell.setText(this.getWindowTitle());
    shell.pack();
    shell.setSize(SHELL_WIDTH, SHELL_HEIGHT);
    shell.setBackground(SWTResourceManager.getColor(
            OUTER_WINDOW_COLOR_R, OUTER_WINDOW_COLOR_G,
            OUTER_WINDOW_COLOR_B));

    // prepare program icon
    String jar_icon_name = null;
    String norm_icon_name = null;
    // The icon uses the same classpath, working-directory file, then resources lookup as the
    // buttons: "iconPW.jpg" on MAC_OS and "icon.jpg" otherwise.
    if (PLATFORM == MAC_OS)
    {
      jar_icon_name = PROGRAM_ICON2;
      norm_icon_name = RESOURCES_PATH + PROGRAM_ICON2;
    }
    else
    {
      jar_icon_name = PROGRAM_ICON;
      norm_icon_name = RESOURCES_PATH + PROGRAM_ICON;
    }

    programIconImg = getStreamImage(jar_icon_name);
    if (programIconImg == null)
    {
      programIconImgData = getImgData(norm_icon_name,
          (getClass()).getName());
      if (programIconImgData != null) {
        programIconImg = new Image(display, programIconImgData);
      } else {
        programIconImg = null;
      }
    }
    // A missing icon is tolerated; setImage is simply skipped.
    if (programIconImg != null)
    {
      shell.setImage(programIconImg);
    }
    this.addInnerWindow(shell);
    this.addShellWindowButtons(shell);
    this.addTitleLabels(shell);

    //////////////////////////////////////////////////////////////////////////////
    // Add listeners
    //////////////////////////////////////////////////////////////////////////////

    if (roleChangeBtn != null) {
      // Listeners are attached only here, after addShellWindowButtons, because a button exists
      // only if the subclass created it; a window without that button gets no listener.
      roleChangeBtn.addMouseListener(new MouseAdapter() {
        public void mouseUp(final MouseEvent evt) {
          System.out.println("roleChangeBtn.mouseUp, event=" + evt);
          // The code is stored before close, so it is already in place once the shell goes away.
          return_val = 3;
          shell.close();
        }
      });
    }
    if (setupBtn != null) {
      setupBtn.addMouseListener(new MouseAdapter() {
        public void mouseUp(final MouseEvent evt) {
          System.out.println("setupBtn.mouseUp, event=" + evt);
          return_val = 4;
          shell.close();
        }
      });
    }
  }

}
