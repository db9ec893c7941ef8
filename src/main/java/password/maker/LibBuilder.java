/*
 * Starts the dictionary editor application. It applies platform GUI settings, creates the SWT
 * display, and runs a server set-up form filled in from the config file when one exists. The
 * form's result either exits the program or opens the dictionary editor. After the editor closes,
 * the config is written back and the display is disposed.
 */
package password.maker;

import org.eclipse.swt.widgets.Display;

import password.player.ConfigFileHandler;
import password.player.UIPWDWindowForm;
import password.player.UIServerSetupForm;
import password.player.UISetUpForm;

public class LibBuilder {
   /**
    * The set-up form.
    */
   private static UISetUpForm form = null;
   
   /**
    * The display on which the form is rendered.
    */
   private static Display display = null;

   public static UISetUpForm getForm() {
      return form;
   }  // getForm

   /**
    * Null until main creates the display.
    */
   public static Display getDisplay() {
      return display;
   }  // getDisplay
   
   /**
    * Returns the server form's run() result, which main reads as 0 to exit and 1 to open the
    * editor.
    */
   private static int serverSetUp(ConfigFileHandler confFileHandler) {
      boolean fileExists = confFileHandler.doesConfFileExist();
      UIServerSetupForm serverForm = new UIServerSetupForm(display);
      int formResult;
      if (fileExists) {
         confFileHandler.readFromConfFile();
         serverForm.setServerAddress(confFileHandler.getServerAddress());
         formResult = serverForm.run();
      } 
      else {
         // Without a config file, the address field shows a prompt text in place of an address.
         serverForm.setServerAddress("Please, type in a server address here!");
         formResult = serverForm.run();
      }  // else
      return formResult;
   }  // serverSetUp
   
   public static void main(String[] args) {
      UIPWDWindowForm.setPlatformSpecificGUIsettings();
      display = new Display();
      
      ConfigFileHandler confFileHandler = ConfigFileHandler.getInstance();
      
      // Resolve the my-Payword Server IP address first
      int serverSetUpResult = serverSetUp(confFileHandler);
      // Case 0 and the default case call System.exit, so only case 1 reaches the config write and
      // display disposal below.
      switch (serverSetUpResult) {
         case 0:  // normal termination
            System.out.println("NORMAL_TERMINATION: User Exit");
            System.exit(0);
            break;   
         case 1:  // primary intent
            UIDicEditorForm form = new UIDicEditorForm(display);
            form.run();
            break;
         default:
            System.out.println("ABNORMAL_TERMINATION: Should not happen");
            System.exit(1);
            break;
      }  // switch
      // Saves the config held by the handler, which includes the address read from the file when
      // one existed.
      confFileHandler.writeToConfFile();
      
      display.dispose();
   }  // main
}  // LibBuilder
