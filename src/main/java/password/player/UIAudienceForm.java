/*
 * Builds and runs the audience window of a word-guessing game. The window shows the current word
 * and the guesser's hint, each masked until toggled, and six buttons that ask the shared
 * HintGenerator for hints. The audience can also send its own hint through
 * GameSet.dictionarySpaceOperations, and a local score is adjusted by the plus and minus buttons.
 * run() creates the shell and widgets in a fixed order (superclass GUI, images, groups, buttons,
 * text boxes, then listeners) and then blocks in the SWT event loop. The overridden event methods
 * are called from outside on game changes; they and the listeners share state through GameSet, the
 * HintGenerator singleton and the showWord/showHint flags.
 */
package password.player;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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

/**
 * UI for audience
 */
public class UIAudienceForm extends UIPlayerForm {
    // Text constants
    private final static String HINT_BTN_TXT = "Hint";
    /**
     * Initial label of both show buttons; once toggled, the listeners switch the label between the
     * lower-case SHOW_TXT and HIDE_TXT.
     */
    private final static String SHOW_BTN_TXT = "Show";
    private final static String SEND_BTN_TXT = "Send";

    private final static String PLUS_BTN_TXT = "plus";
    private final static String MINUS_BTN_TXT = "minus";

    /**
     * Shown in the hint box when a hint button is pressed while GameSet has no current word.
     */
    private final static String NOHINT_TXT = "Cannot Generate Hint - No Available Word";

    /**
     * Placeholder in the audience hint field: a mouse-down on the field clears it, and the send
     * button refuses to send it as a hint.
     */
    private final static String AUD_HINT_TXT = "Enter your hint here";
    /**
     * Written after a successful send; it is treated like the placeholder, so it is cleared on
     * click and never sent.
     */
    private final static String AUD_HINT_SENT_TXT = "Hint Sent Successfully";

    private final static String HINT_GROUP_COMPONENT_TXT = "Hint";
    private final static String CURRENT_WORD_GROUP_COMPONENT_TXT = "Current Word";
    private final static String AUD_HINT_GROUP_COMPONENT_TXT = "Audience Hint";
    private final static String SCORE_GROUP_COMPONENT_TXT = "Scoring";

    /**
     * Used to clear fields, and by the send listener to reject an empty audience hint.
     */
    private final static String EMPTY_STRING = "";

    /**
     * Labels the toggle listeners write: the label names the action the next click will perform,
     * so "hide" while the value is visible.
     */
    private final static String SHOW_TXT = "show";
    private final static String HIDE_TXT = "hide";

    private final static String NOT_AVAILABLE_WORD_TXT = "No Available Word";
    private final static String NOT_AVAILABLE_HINT_TXT = "No Available Hint";

    /**
     * Replaces the word or hint in its text box while the matching show flag is false.
     */
    private final static String MASK_TXT = "###########";


    // Button size adjustment constants
    private static final int BTN_WIDTH_ADJUSTMENT = 20;
    private static final int BTN_HEIGHT_ADJUSTMENT = 5;


    /**
     * Points added or removed per plus/minus click, read at click time through getScoring_factor;
     * with the default 10, score 0 becomes 10 after plus and -10 after two minus clicks, since
     * nothing bounds it.
     */
    private int scoring_factor = 10;

    //Components
    private Group currentWordGroup, hintGroup, scoringGroup, audienceHintGroup;
    /**
     * currentText and hintText are written only by code and set read-only; audienceHintText is the
     * only field the user types into.
     */
    private Text hintText, scoreText, currentText, audienceHintText;


    private Button plusBtn, minusBtn;

    /**
     * Visibility toggles shared by the show-button listeners and displayHint/displayWord;
     * resetGameEvent does not touch them, so the visibility chosen before a reset carries over.
     */
    private boolean showHint = false;
    private boolean showWord = false;

    /**
     * The six hint buttons behave alike: each disables itself after a successful hint, and all are
     * disabled once the generator has none left.
     */
    private Button showCurrentWordBtn, showHintBtn, sendHintBtn,
            hintBtn6, hintBtn5, hintBtn4, hintBtn3, hintBtn2, hintBtn1;

    /**
     * Running score kept only in this form and mirrored into scoreText after every change.
     */
    private int score = 0;

    /**
     * Decoded data used only on the fallback path in loadImages when the stream lookup returns
     * null.
     */
    private ImageData hintBtnImgData = null;
    private ImageData plusBtnImgData = null;
    private ImageData minusBtnImgData = null;
    private ImageData sendBtnImgData = null;

    /**
     * Images created by loadImages and owned by this form; disposeImages frees them after the
     * event loop ends, because SWT images hold native resources.
     */
    private Image plusBtnImg = null;
    private Image minusBtnImg = null;
    private Image hintBtnImg = null;
    private Image sendBtnImg = null;

    /**
     * Stores the display via the superclass and titles the window; widgets are not built until
     * run().
     */
    public UIAudienceForm(Display display) {
        super(display);
        setWindowTitle("Audience");
    }

    /**
     * Private no-argument constructor passing a null display, so outside code cannot create the
     * form this way.
     */
    private UIAudienceForm() {
        super(null);
    }

    /**
     * Loads four button images, each in two steps: getStreamImage first, then getImgData on
     * RESOURCES_PATH plus the file name with this class's name. If both fail the image stays null
     * and the button later shows text only. It needs the display and must run before
     * addButtonComponent, which reads these fields.
     */
    private void loadImages() {
        sendBtnImg = getStreamImage(SEND_BTN_PIC);
        //in case of exception loading images from JAR
        if (sendBtnImg == null) {
            // Fallback path: decode the file into ImageData, then wrap it in an Image on this
            // display.
            sendBtnImgData = getImgData(RESOURCES_PATH + SEND_BTN_PIC, this.getClass().getName());
            if (sendBtnImgData != null) {
                sendBtnImg = new Image(display, sendBtnImgData);
            } else {
                sendBtnImg = null;
            }
        }

        hintBtnImg = getStreamImage(HINT_BTN_PIC);

        //in case of exception loading images from JAR
        if (hintBtnImg == null) {
            hintBtnImgData = getImgData(RESOURCES_PATH + HINT_BTN_PIC, this.getClass().getName());
            if (hintBtnImgData != null) {
                hintBtnImg = new Image(display, hintBtnImgData);
            } else {
                hintBtnImg = null;
            }
        }

        minusBtnImg = getStreamImage(MINUS_BTN_PIC);


        //in case of exception loading images from JAR
        if (minusBtnImg == null) {
            minusBtnImgData = getImgData(RESOURCES_PATH + MINUS_BTN_PIC, this.getClass().getName());
            if (minusBtnImgData != null) {
                minusBtnImg = new Image(display, minusBtnImgData);
            } else {
                minusBtnImg = null;
            }
        }
        plusBtnImg = getStreamImage(PLUS_BTN_PIC);

        //in case of exception loading images from JAR
        if (plusBtnImg == null) {

            plusBtnImgData = getImgData(RESOURCES_PATH + PLUS_BTN_PIC, this.getClass().getName());
            if (plusBtnImgData != null) {
                plusBtnImg = new Image(display, plusBtnImgData);
            } else {
                plusBtnImg = null;
            }
        }
    }

    /**
     * Frees only the images that were created; null entries from a failed load are skipped, so
     * partial loading is handled.
     */
    private void disposeImages() {
        if (minusBtnImg != null) {
            minusBtnImg.dispose();
        }
        if (plusBtnImg != null) {
            plusBtnImg.dispose();
        }
        if (hintBtnImg != null) {
            hintBtnImg.dispose();
        }
        if (sendBtnImg != null) {
            sendBtnImg.dispose();
        }
    }

    /**
     * Creates all buttons inside the groups, so addGroupComponent must have run first, and
     * loadImages too, because the images are attached here. The hint buttons form two columns of
     * three in hintGroup.
     */
    private void addButtonComponent() {

        hintBtn1 = new Button(hintGroup, SWT.PUSH | SWT.CENTER);
        FormData hintBtn1LData = new FormData();
        // FormAttachment(n, 1000, offset) places an edge at n/1000 of the parent's size plus
        // offset pixels; here 0/1000 + 270 puts the left column 270 pixels from the group's left
        // edge.
        hintBtn1LData.left = new FormAttachment(0, 1000, 270);
        hintBtn1LData.top = new FormAttachment(0, 1000, 8);
        hintBtn1LData.width = 80;
        hintBtn1LData.height = 37;
        hintBtn1.setLayoutData(hintBtn1LData);
        hintBtn1.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

        if (hintBtnImg != null) {
            hintBtn1.setImage(hintBtnImg);
        }
        hintBtn1.setText(HINT_BTN_TXT);

        hintBtn2 = new Button(hintGroup, SWT.PUSH | SWT.CENTER);
        FormData hintBtn2LData = new FormData();
        hintBtn2LData.left = new FormAttachment(0, 1000, 270);
        // Rows sit 42 pixels apart (tops 8, 50, 92): each button is 37 pixels high, which leaves a
        // 5-pixel gap.
        hintBtn2LData.top = new FormAttachment(0, 1000, 50);
        hintBtn2LData.width = 80;
        hintBtn2LData.height = 37;
        hintBtn2.setLayoutData(hintBtn2LData);
        hintBtn2.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

        if (hintBtnImg != null) {
            hintBtn2.setImage(hintBtnImg);
        }
        hintBtn2.setText(HINT_BTN_TXT);

        hintBtn3 = new Button(hintGroup, SWT.PUSH | SWT.CENTER);
        FormData hintBtn3LData = new FormData();
        hintBtn3LData.left = new FormAttachment(0, 1000, 270);
        hintBtn3LData.top = new FormAttachment(0, 1000, 92);
        hintBtn3LData.width = 80;
        hintBtn3LData.height = 37;
        hintBtn3.setLayoutData(hintBtn3LData);
        hintBtn3.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

        if (hintBtnImg != null) {
            hintBtn3.setImage(hintBtnImg);
        }
        hintBtn3.setText(HINT_BTN_TXT);
        hintBtn4 = new Button(hintGroup, SWT.PUSH | SWT.CENTER);
        FormData hintBtn4LData = new FormData();
        // Second column: 180/1000 of the group width plus 270; for a group about 424 pixels wide
        // that is roughly 76 + 270 = 346 pixels from the left.
        hintBtn4LData.left = new FormAttachment(180, 1000, 270);
        hintBtn4LData.top = new FormAttachment(0, 1000, 8);
        hintBtn4LData.width = 80;
        hintBtn4LData.height = 37;
        hintBtn4.setLayoutData(hintBtn4LData);
        hintBtn4.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

        if (hintBtnImg != null) {
            hintBtn4.setImage(hintBtnImg);
        }
        hintBtn4.setText(HINT_BTN_TXT);

        hintBtn5 = new Button(hintGroup, SWT.PUSH | SWT.CENTER);
        FormData hintBtn5LData = new FormData();
        hintBtn5LData.left = new FormAttachment(180, 1000, 270);
        hintBtn5LData.top = new FormAttachment(0, 1000, 50);
        hintBtn5LData.width = 80;
        hintBtn5LData.height = 37;
        hintBtn5.setLayoutData(hintBtn5LData);
        hintBtn5.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

        if (hintBtnImg != null) {
            hintBtn5.setImage(hintBtnImg);
        }
        hintBtn5.setText(HINT_BTN_TXT);

        hintBtn6 = new Button(hintGroup, SWT.PUSH | SWT.CENTER);
        FormData hintBtn6LData = new FormData();
        hintBtn6LData.left = new FormAttachment(180, 1000, 270);
        hintBtn6LData.top = new FormAttachment(0, 1000, 92);
        hintBtn6LData.width = 80;
        hintBtn6LData.height = 37;
        hintBtn6.setLayoutData(hintBtn6LData);
        hintBtn6.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));

        if (hintBtnImg != null) {
            hintBtn6.setImage(hintBtnImg);
        }
        hintBtn6.setText(HINT_BTN_TXT);

        // Toggle for revealing the current word, placed near the right edge (76.2% of the width,
        // minus 10) of the current-word group.
        showCurrentWordBtn = new Button(currentWordGroup, SWT.PUSH | SWT.CENTER);
        showCurrentWordBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
        FormData showCurrentWordBtnLData = new FormData();
        showCurrentWordBtnLData.width = BTN_WIDTH;
        showCurrentWordBtnLData.height = BTN_HEIGHT;
        showCurrentWordBtnLData.left = new FormAttachment(762, 1000, -10);
        showCurrentWordBtnLData.top = new FormAttachment(139, 1000, 0);
        showCurrentWordBtn.setLayoutData(showCurrentWordBtnLData);
        showCurrentWordBtn.setText(SHOW_BTN_TXT);

        // Toggle for revealing the guesser hint, placed low in the hint group at 74.7% of its
        // height.
        showHintBtn = new Button(hintGroup, SWT.PUSH | SWT.CENTER);
        FormData showHintBtnLData = new FormData();
        showHintBtnLData.width = BTN_WIDTH;
        showHintBtnLData.height = BTN_HEIGHT;
        showHintBtnLData.left = new FormAttachment(739, 1000, -17);
        showHintBtnLData.top = new FormAttachment(747, 1000, 0);
        showHintBtn.setLayoutData(showHintBtnLData);
        showHintBtn.setText(SHOW_BTN_TXT);
        showHintBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));

        // Uses the same attachments as the show-word button, but inside audienceHintGroup, so it
        // lines up with it vertically.
        sendHintBtn = new Button(audienceHintGroup, SWT.PUSH | SWT.CENTER);
        FormData sendHintBtnLData = new FormData();
        sendHintBtnLData.width = BTN_WIDTH;
        sendHintBtnLData.height = BTN_HEIGHT;
        sendHintBtnLData.left = new FormAttachment(762, 1000, -10);
        sendHintBtnLData.top = new FormAttachment(139, 1000, 0);
        sendHintBtn.setLayoutData(sendHintBtnLData);

        if (sendBtnImg != null) {
            sendHintBtn.setImage(sendBtnImg);
        }
        sendHintBtn.setText(SEND_BTN_TXT);
        sendHintBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));

        // Minus sits to the right of plus (770/1000 against 550/1000), both at the same height.
        minusBtn = new Button(scoringGroup, SWT.PUSH | SWT.CENTER);
        FormData minusBtnLData = new FormData();
        minusBtnLData.width = BTN_WIDTH;
        minusBtnLData.height = BTN_HEIGHT;
        minusBtnLData.left = new FormAttachment(770, 1000, -5);
        minusBtnLData.top = new FormAttachment(125, 1000, 0);
        minusBtn.setLayoutData(minusBtnLData);
        minusBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));
        // The text label is set before the optional image is attached.
        minusBtn.setText(MINUS_BTN_TXT);

        if (minusBtnImg != null) {
            minusBtn.setImage(minusBtnImg);
        }

        plusBtn = new Button(scoringGroup, SWT.PUSH | SWT.CENTER);
        FormData plusBtnLData = new FormData();
        plusBtnLData.width = BTN_WIDTH;
        plusBtnLData.height = BTN_HEIGHT;
        plusBtnLData.left = new FormAttachment(550, 1000, -10);
        plusBtnLData.top = new FormAttachment(125, 1000, 0);
        plusBtn.setLayoutData(plusBtnLData);
        plusBtn.setFont(SWTResourceManager.getFont(COMPONENT_FONT, BTN_TXT_SIZE, COMPONENT_TXT_NORM, false, false));
        plusBtn.setText(PLUS_BTN_TXT);

        if (plusBtnImg != null) {
            plusBtn.setImage(plusBtnImg);
        }

    }

    /**
     * Text box components
     */
    private void addTextBoxComponent() {
        // Creates the text boxes inside the groups, so addGroupComponent must run first; the
        // listeners registered in run() read these fields and need this to have run.
        currentText = new Text(currentWordGroup, SWT.BORDER);
        currentText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, AUD_TXT_BOX_TXT_SIZE, COMPONENT_TXT_NORM, false, false));
        currentText.setText(EMPTY_STRING);
        FormData currentTextLData = new FormData();
        currentTextLData.width = 250;
        currentTextLData.height = 36;
        currentTextLData.left = new FormAttachment(21, 1000, 0);
        currentTextLData.top = new FormAttachment(139, 1000, 0);
        currentText.setLayoutData(currentTextLData);
        currentText.setVisible(true);

        // Read-only because only displayWord, endGameEvent and the listeners write to this box.
        currentText.setEditable(false);

        // MULTI lets displayHint's "Guesser Hint: \n" prefix and the hint appear on separate
        // lines.
        hintText = new Text(hintGroup, SWT.MULTI | SWT.BORDER | SWT.CENTER);
        hintText.setText(EMPTY_STRING);
        hintText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, AUD_HINT_BOX_TXT_SIZE, COMPONENT_TXT_NORM, false, false));
        FormData hintTextLData = new FormData();
        hintTextLData.width = 250;
        hintTextLData.height = 155;
        hintTextLData.left = new FormAttachment(21, 1000, 0);
        hintTextLData.top = new FormAttachment(47, 1000, 0);
        hintText.setLayoutData(hintTextLData);
        hintText.setVisible(true);

        hintText.setEditable(false);

        scoreText = new Text(scoringGroup, SWT.BORDER);
        scoreText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, AUD_TXT_BOX_TXT_SIZE, COMPONENT_TXT_NORM, false, false));
        // Starts from the score field, which is 0 when the form is first run.
        scoreText.setText(Integer.toString(score));
        FormData scoreTextLData = new FormData();
        scoreTextLData.width = 180;
        scoreTextLData.height = 25;
        scoreTextLData.left = new FormAttachment(21, 1000, 0);
        scoreTextLData.top = new FormAttachment(139, 1000, 0);
        scoreText.setLayoutData(scoreTextLData);
        scoreText.setVisible(true);
        scoreText.setBackground(SWTResourceManager.getColor(0xFF, 0xFF, 0xFF));
        scoreText.setEditable(false);


        audienceHintText = new Text(audienceHintGroup, SWT.BORDER);
        audienceHintText.setFont(SWTResourceManager.getFont(COMPONENT_FONT, AUD_TXT_BOX_TXT_SIZE, COMPONENT_TXT_NORM, false, false));
        // Starts with the placeholder; resetAudienceHint restores it after each new word and on
        // reset.
        audienceHintText.setText(AUD_HINT_TXT);
        FormData audienceHintTextLData = new FormData();
        audienceHintTextLData.width = 250;
        audienceHintTextLData.height = 25;
        audienceHintTextLData.left = new FormAttachment(21, 1000, 0);
        audienceHintTextLData.top = new FormAttachment(139, 1000, 0);
        audienceHintText.setLayoutData(audienceHintTextLData);
        audienceHintText.setVisible(true);
        audienceHintText.setBackground(SWTResourceManager.getColor(0xFF, 0xFF, 0xFF));
        audienceHintText.setEditable(true);
    }

    /**
     * Group components
     */
    private void addGroupComponent() {
        //Current Word
        currentWordGroup = new Group(innerWindow, SWT.NONE);
        // Each group gets its own FormLayout, so its children's FormData attachments are measured
        // against the group. The parent innerWindow is created by prepareGUI, which must run
        // first. The groups stack at tops 7, 91, 294 and 380 with left 17.
        FormLayout currentWordGroupLayout = new FormLayout();
        currentWordGroup.setLayout(currentWordGroupLayout);
        currentWordGroup.setText(CURRENT_WORD_GROUP_COMPONENT_TXT);
        FormData currentWordGroupLData = new FormData();
        currentWordGroupLData.width = 424;
        currentWordGroupLData.height = 61;
        currentWordGroupLData.left = new FormAttachment(0, 1000, 17);
        currentWordGroupLData.top = new FormAttachment(0, 1000, 7);
        currentWordGroup.setLayoutData(currentWordGroupLData);
        currentWordGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
        currentWordGroup.setForeground(SWTResourceManager.getColor(0, 0, 0xA0));
        //End Current Word

        //Hint  Start
        hintGroup = new Group(innerWindow, SWT.NONE);
        FormLayout hintGroupLayout = new FormLayout();
        hintGroup.setLayout(hintGroupLayout);
        hintGroup.setText(HINT_GROUP_COMPONENT_TXT);
        FormData hintGroupLData = new FormData();
        hintGroupLData.width = 424;
        hintGroupLData.height = 180;
        hintGroupLData.left = new FormAttachment(0, 1000, 17);
        // 91 leaves room for the current-word group above: 7 + 61 = 68.
        hintGroupLData.top = new FormAttachment(0, 1000, 91);
        hintGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
        hintGroup.setForeground(SWTResourceManager.getColor(0, 0, 0xA0));
        hintGroup.setLayoutData(hintGroupLData);
        //End Hint

        //Audience Hint Start
        audienceHintGroup = new Group(innerWindow, SWT.NONE);
        FormLayout audienceHintGroupLayout = new FormLayout();
        audienceHintGroup.setLayout(audienceHintGroupLayout);
        audienceHintGroup.setText(AUD_HINT_GROUP_COMPONENT_TXT);
        FormData audienceHintGroupLData = new FormData();
        audienceHintGroupLData.width = 424;
        audienceHintGroupLData.height = 48;
        audienceHintGroupLData.left = new FormAttachment(0, 1000, 17);
        // Below the hint group: 91 + 180 = 271, which is before 294.
        audienceHintGroupLData.top = new FormAttachment(0, 1000, 294);
        audienceHintGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
        audienceHintGroup.setForeground(SWTResourceManager.getColor(0, 0, 0xA0));
        audienceHintGroup.setLayoutData(audienceHintGroupLData);
        //End Audience Hint

        //Score Start
        scoringGroup = new Group(innerWindow, SWT.NONE);
        FormLayout scoringGroupLayout = new FormLayout();
        scoringGroup.setLayout(scoringGroupLayout);
        scoringGroup.setText(SCORE_GROUP_COMPONENT_TXT);
        FormData scoringGroupLData = new FormData();
        scoringGroupLData.width = 424;
        scoringGroupLData.height = 48;
        scoringGroupLData.left = new FormAttachment(0, 1000, 17);
        // Below the audience hint group: 294 + 48 = 342, which is before 380.
        scoringGroupLData.top = new FormAttachment(0, 1000, 380);
        scoringGroup.setFont(SWTResourceManager.getFont(COMPONENT_FONT, GROUP_LABEL_TXT_SIZE, COMPONENT_TXT_BOLD, false, false));
        scoringGroup.setForeground(SWTResourceManager.getColor(0, 0, 0xA0));
        scoringGroup.setLayoutData(scoringGroupLData);
    }

    /**
     * Used on reset so that all six hint requests are available again for the next word sequence.
     */
    private void enableAllHintBtns() {
        hintBtn1.setEnabled(true);
        hintBtn2.setEnabled(true);
        hintBtn3.setEnabled(true);
        hintBtn4.setEnabled(true);
        hintBtn5.setEnabled(true);
        hintBtn6.setEnabled(true);
    }

    /**
     * Used when HintGenerator reports no more hints, so no button can request another.
     */
    private void disableAllHintBtns() {
        hintBtn1.setEnabled(false);
        hintBtn2.setEnabled(false);
        hintBtn3.setEnabled(false);
        hintBtn4.setEnabled(false);
        hintBtn5.setEnabled(false);
        hintBtn6.setEnabled(false);
    }

    /**
     * The audience window adds only the role-change and setup buttons to the shell.
     */
    @Override
    protected void addShellWindowButtons(Shell shell) {
        addRoleChangeButton(shell);
        addSetupButton(shell);
    }

    /**
     * Takes effect on the next plus/minus click; it does not rescale the score already
     * accumulated.
     */
    public void setScoring_factor(int scoring_factor) {
        this.scoring_factor = scoring_factor;
    }

    public int getScoring_factor() {
        return this.scoring_factor;
    }

    public Text getCurrentText() {
        return currentText;
    }

    /**
     * Replaces only the reference that displayWord, endGameEvent and the listeners write to; the
     * widget already placed in the layout stays where it is.
     */
    public void setCurrentText(Text currentText) {
        this.currentText = currentText;
    }

    /**
     * Clears the shared word and hint in GameSet, then resets the hint system, re-enables the hint
     * buttons, zeroes the score and clears the boxes. The show flags and button labels are left as
     * they were.
     */
    @Override
    public void resetGameEvent() {
        //resetting game set
        GameSet.setCurrentWord(null);
        GameSet.setCurrentHint(null);

        //reseting hint system
        HintGenerator hint = HintGenerator.getHintGenerator();
        hint.resetHintSystem();

        enableAllHintBtns();
        resetScore();
        resetHintText();
        resetCurrentWord();
        resetAudienceHint();
    }

    @Override
    public void endGameEvent() {
        // Clears the shared word and hint, then writes the end messages directly. These are shown
        // even when the show flags are false, because the mask is bypassed.
        GameSet.setCurrentWord(null);
        GameSet.setCurrentHint(null);
        this.currentText.setText(NOT_AVAILABLE_WORD_TXT);
        this.hintText.setText("There is no more word left in the dictionary.");
    }

    @Override
    public void dictionaryChangeEvent() {
        System.out.println("dictionaryChangeEvent@AudienceForm");
        // Acts only when readFromTupleSpace returns true. In that case it writes default settings
        // back to the tuple space and the config file, then resets the dictionary bag. It
        // deregisters the GameSet callbacks before registering them again, and restarts the hint
        // system.
        ConfigFileHandler conf = ConfigFileHandler.getInstance();
        if (conf.readFromTupleSpace()) {
            conf.setDefaultFeatures();
            conf.writeToTupleSpace();
            conf.writeToConfFile();
            GameSet.dictionarySpaceOperations.resetDicBag();
            GameSet.deregisterCallBacks();
            GameSet.registerCallBacks();
            HintGenerator.getHintGenerator().resetHintSystem();
        }
    }

    @Override
    public void newHintEvent() {
        // The hint is read into GameSet first, because displayHint takes its text from
        // GameSet.getCurrentHint.
        GameSet.dictionarySpaceOperations.readCurrentHint();
        this.displayHint();
    }

    @Override
    public void newWordEvent() {
        // Same order as newHintEvent: update GameSet first, then display the word.
        GameSet.dictionarySpaceOperations.readCurrentWord();
        this.displayWord();

        //reset hintText and the send hint field
        this.resetHintText();
        this.resetAudienceHint();
    }

    /**
     * Writes the hint with a "Guesser Hint:" line when shown, "No Available Hint" when shown but
     * null, or the mask when hidden. A hint "fruit" appears as two lines: "Guesser Hint:" and
     * "fruit". The show-hint listener writes the bare hint without the prefix.
     */
    private void displayHint() {
        if (showHint) {
            String hint = GameSet.getCurrentHint();
            if (hint != null) {
                this.hintText.setText("Guesser Hint: \n" + hint);
            } else {
                this.hintText.setText(NOT_AVAILABLE_HINT_TXT);
            }
        } else {
            this.hintText.setText(MASK_TXT);
        }
    }

    /**
     * Same three cases as displayHint for the word, without any prefix.
     */
    private void displayWord() {
        if (showWord) {
            String word = GameSet.getCurrentWord();
            if (word != null) {
                this.currentText.setText(word);
            } else {
                this.currentText.setText(NOT_AVAILABLE_WORD_TXT);
            }
        } else {
            this.currentText.setText(MASK_TXT);
        }
    }

    /**
     * Resets the field and its display together so scoreText never disagrees with score.
     */
    private void resetScore() {
        this.score = 0;
        this.scoreText.setText("0");
    }

    private void resetHintText() {
        this.hintText.setText(EMPTY_STRING);
    }

    private void resetCurrentWord() {
        this.currentText.setText(EMPTY_STRING);
    }

    /**
     * Restores the placeholder, which the mouse-down listener recognises and clears on the next
     * click.
     */
    private void resetAudienceHint() {
        this.audienceHintText.setText(AUD_HINT_TXT);
    }

    /**
     * Builds the window in dependency order, registers listeners on the finished widgets, and runs
     * the event loop until the shell is disposed. Afterwards it frees the images and returns the
     * superclass field return_val.
     */
    @Override
    public int run() {
        // Title and close trim only, with no resize or minimize style, and kept above other
        // windows.
        Shell shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.ON_TOP);

        // The fonts and colors used below come from SWTResourceManager, so the shell is registered
        // with it before any widgets are made.
        SWTResourceManager.registerResourceUser(shell);

        super.createImageResource();

        // prepareGUI creates innerWindow, which addGroupComponent uses as parent, so it must come
        // before the component builders.
        super.prepareGUI(shell);

        loadImages();

        addGroupComponent();

        addButtonComponent();
        addTextBoxComponent();


        //Register listeners
        this.audienceHintText.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent evt) {

                if (audienceHintText.getText().equals(AUD_HINT_TXT)
                        || audienceHintText.getText().equals(AUD_HINT_SENT_TXT)) {
                    audienceHintText.setText(EMPTY_STRING);
                }
            }
        });

        this.showCurrentWordBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                // Flips the flag first, so the branch below reflects the new state and the label
                // names the next action.
                showWord = !showWord;
                if (showWord) {
                    showCurrentWordBtn.setText(HIDE_TXT);

                    // Reads GameSet on every click, so revealing always shows the latest word, or
                    // the no-word text when it is null.
                    String word = GameSet.getCurrentWord();
                    if (word != null) {
                        currentText.setText(word);
                    } else {
                        currentText.setText(NOT_AVAILABLE_WORD_TXT);
                    }
                } else {
                    showCurrentWordBtn.setText(SHOW_TXT);
                    currentText.setText(MASK_TXT);
                }
            }
        });


        this.showHintBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                // Same toggle pattern for the hint; the revealed text is the bare hint, without
                // displayHint's "Guesser Hint:" line.
                showHint = !showHint;
                if (showHint) {
                    showHintBtn.setText(HIDE_TXT);

                    String hint = GameSet.getCurrentHint();
                    if (hint != null) {
                        hintText.setText(hint);
                    } else {
                        hintText.setText(NOT_AVAILABLE_HINT_TXT);
                    }
                } else {
                    showHintBtn.setText(SHOW_TXT);
                    hintText.setText(MASK_TXT);
                }
            }
        });

        this.plusBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                // Adds the current factor on each click: with factor 10 and score 20, the display
                // becomes 30. There is no upper limit.
                score += getScoring_factor();
                scoreText.setText(Integer.toString(score));
            }
        });

        this.minusBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                // Subtracts the factor, so the score can go below zero; with factor 10, score 0
                // becomes -10.
                score -= getScoring_factor();
                scoreText.setText(Integer.toString(score));
            }
        });

        this.sendHintBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                // Sends only real user text: empty text, the placeholder and the sent message are
                // ignored. If the send reports failure the field is emptied, so the user must type
                // the hint again.
                String hint = audienceHintText.getText();
                if (!hint.equals(EMPTY_STRING) && !hint.equals(AUD_HINT_TXT) && !hint.equals(AUD_HINT_SENT_TXT)) {
                    boolean result = GameSet.dictionarySpaceOperations.performSendAudienceHint(hint);
                    if (result == true) {
                        audienceHintText.setText(AUD_HINT_SENT_TXT);
                    } else {
                        audienceHintText.setText(EMPTY_STRING);
                    }
                }
            }
        });


        // Asks the singleton HintGenerator for the next hint on the current word and shows it. If
        // moreHint() is then false, all six buttons are disabled; otherwise only this one is. With
        // no current word it shows NOHINT_TXT and the button stays enabled.
        this.hintBtn1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                HintGenerator hint = HintGenerator.getHintGenerator();
                String word = GameSet.getCurrentWord();
                if (word != null) {
                    String hintStr = hint.getHint(word);
                    hintText.setText(hintStr);
                    if (!hint.moreHint()) {
                        disableAllHintBtns();
                    } else {
                        hintBtn1.setEnabled(false);
                    }
                } else {
                    hintText.setText(NOHINT_TXT);
                }
            }
        });

        // Same behaviour as hintBtn1, except the button disabled after a successful hint is
        // hintBtn2.
        this.hintBtn2.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                HintGenerator hint = HintGenerator.getHintGenerator();
                String word = GameSet.getCurrentWord();
                if (word != null) {
                    String hintStr = hint.getHint(word);
                    hintText.setText(hintStr);
                    if (!hint.moreHint()) {
                        disableAllHintBtns();
                    } else {
                        hintBtn2.setEnabled(false);
                    }
                } else {
                    hintText.setText(NOHINT_TXT);
                }
            }
        });

        this.hintBtn3.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                HintGenerator hint = HintGenerator.getHintGenerator();
                String word = GameSet.getCurrentWord();
                if (word != null) {
                    String hintStr = hint.getHint(word);
                    hintText.setText(hintStr);
                    if (!hint.moreHint()) {
                        disableAllHintBtns();
                    } else {
                        hintBtn3.setEnabled(false);
                    }
                } else {
                    hintText.setText(NOHINT_TXT);
                }
            }
        });

        this.hintBtn4.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                HintGenerator hint = HintGenerator.getHintGenerator();
                String word = GameSet.getCurrentWord();
                if (word != null) {
                    String hintStr = hint.getHint(word);
                    hintText.setText(hintStr);
                    if (!hint.moreHint()) {
                        disableAllHintBtns();
                    } else {
                        hintBtn4.setEnabled(false);
                    }
                } else {
                    hintText.setText(NOHINT_TXT);
                }
            }
        });

        this.hintBtn5.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                HintGenerator hint = HintGenerator.getHintGenerator();
                String word = GameSet.getCurrentWord();
                if (word != null) {
                    String hintStr = hint.getHint(word);
                    hintText.setText(hintStr);
                    if (!hint.moreHint()) {
                        disableAllHintBtns();
                    } else {
                        hintBtn5.setEnabled(false);
                    }
                } else {
                    hintText.setText(NOHINT_TXT);
                }
            }
        });

        // Last of the six identical handlers; after it is pressed, resetGameEvent is the only
        // shown path that re-enables it.
        this.hintBtn6.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent evt) {
                HintGenerator hint = HintGenerator.getHintGenerator();
                String word = GameSet.getCurrentWord();
                if (word != null) {
                    String hintStr = hint.getHint(word);
                    hintText.setText(hintStr);
                    if (!hint.moreHint()) {
                        disableAllHintBtns();
                    } else {
                        hintBtn6.setEnabled(false);
                    }
                } else {
                    hintText.setText(NOHINT_TXT);
                }
            }
        });



        // Standard SWT loop: dispatch events while any are pending, otherwise sleep. run() blocks
        // here until the shell is disposed.
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        // Cleanup runs once the loop exits: this form's images first, then the superclass image
        // resources.
        disposeImages();
        super.freeImageResource();
        shell.dispose();
        // Returns the superclass field return_val as it stands when the window closes.
        return return_val;
    }
}
