/*
 * Moves dictionary entries between a local text file and the shared dictionary reached through
 * GameSet.dictionarySpaceOperations, one "word#definition" line per entry. Loading and saving each
 * call connectDictionary first, then stream entries one at a time: loading adds each parsed line
 * with doAddDic, and saving pulls entries with readDictionary until it returns an empty vector.
 * Line breaks inside a definition are stored as '$' and '^' so that each entry fits on one line. A
 * missing source file only warns the user, while other I/O errors end the process with status 1.
 */
package password.maker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

import password.player.ServerConnectionHandler;
import password.tuple.GameSet;

public class DictionaryDBHandler {
   /**
    * Shared instance, created by the first getInstance call; the private constructor stops other
    * code from building more.
    */
   private static DictionaryDBHandler handler = null;
   
   private DictionaryDBHandler() {
   }
   
   public static DictionaryDBHandler getInstance() {
      if (handler == null) {
         System.out.println("DictionaryDBHandler Created.");
         handler = new DictionaryDBHandler();
      }  // if
      return handler;
   }  // getInstance
   
   /**
    * Loads each file line as one entry, then shows a success dialog on the editor form's shell
    * once every line has been read.
    */
   public void readFromFile_WriteToTS(String filename) {
      // Connect to Dictionary in the my-Payword Server
      ServerConnectionHandler.connectDictionary();

      // Set up the source file
      BufferedReader in = null;
      try {
        in = new BufferedReader(new FileReader(filename));
      } catch (FileNotFoundException e) {
         System.err.println("FileNotFoundException - " + e.getMessage());
         System.err.println("FileNotFoundException - " + e.getStackTrace());
         // A missing file shows a warning and returns before any entry is added, with no success
         // dialog.
         MessageBox messageBox = new MessageBox(UIDicEditorForm.getShell(), SWT.ICON_WARNING | SWT.OK);
         messageBox.setMessage("Dictionary DB file [" + filename + "] does not exist.");
         messageBox.setText("Warning");
         messageBox.open();
         return;
      }  // catch
      
      try {
        String line = in.readLine();
        while (line != null) {
          // Send to TS dictionary entries
            System.out.println(line);
            // A line without text after its '#' (as Save writes an empty definition) gets an
            // empty definition; any text after a second '#' is dropped.
            String[] token = line.split("#", -1);
            String word = token[0];
            // For example, "cat#a pet$small" gives word "cat" and def "a pet" plus a newline plus
            // "small", and "cat" alone (one token) gives the empty definition.
            String def = (token.length > 1) ? token[1] : "";
            // These decode the markers written by readFromTS_WriteToFile, so a multi-line
            // definition comes back intact.
            def = def.replace('$', '\n');
            def = def.replace('^', '\r');
            // A blank line, or one with no word before its '#', is no entry.
            if (!word.equals(""))
               GameSet.dictionarySpaceOperations.doAddDic(word, def);
         line = in.readLine();
        }  // while
        in.close();
      } catch (IOException e) {
         System.err.println("IOException - " + e.getMessage());
         System.err.println("IOException - " + e.getStackTrace());
         // A read failure ends the whole process with status 1, so no success dialog appears.
         System.exit(1);
         return;
      }  // catch
      MessageBox messageBox = new MessageBox(UIDicEditorForm.getShell(), SWT.ICON_INFORMATION | SWT.OK);
      messageBox.setMessage("Dictionary file [" + filename + "] has been successfully loaded.");
      messageBox.setText("Info");
      messageBox.open();
   }  // readFromFile_WriteToTS

   /**
    * Writes every dictionary entry to the file, overwriting it, and reports success in a dialog
    * once the file is flushed and closed.
    */
   public void readFromTS_WriteToFile(String filename) {
      // Connect to Dictionary in the my-Payword Server
      ServerConnectionHandler.connectDictionary();

      // Set up the target file
      BufferedWriter out = null;
      // resetDictionary runs once, before the first readDictionary call in the loop below.
      GameSet.dictionarySpaceOperations.resetDictionary();
      try {
        out = new BufferedWriter(new FileWriter(filename));
      } catch (IOException e) {
         System.err.println("IOException - " + e.getMessage());
         System.err.println("IOException - " + e.getStackTrace());
         System.exit(1);
         return;
      }  // catch

      String word = null;
      String def = null;
      Vector<String> entry = GameSet.dictionarySpaceOperations.readDictionary();
      // Each vector holds the word first and the definition last, and an empty vector ends the
      // loop; for example, the entry "cat" with "a pet", a newline and "small" is written as
      // "cat#a pet$small".
      while (!entry.isEmpty()) {
    	  word= entry.firstElement();
    	  def = entry.lastElement();
         // Write to the destination file
    	  def = def.replace('\n','$');
    	  def = def.replace('\r', '^');
          try {
            out.write(word + "#" + def);
            out.newLine();
          } catch (IOException e) {
            System.err.println("IOException - " + e.getMessage());
            System.err.println("IOException - " + e.getStackTrace());
            // A write failure ends the process with status 1, and no dialog is shown.
            System.exit(1);
            return;
          }  // catch
         entry = GameSet.dictionarySpaceOperations.readDictionary();
      }  // while
      
      try {
        out.flush();
        out.close();
      } catch (IOException e) {
         System.err.println("IOException - " + e.getMessage());
         System.err.println("IOException - " + e.getStackTrace());
         System.exit(1);
         return;
      }  // catch
      MessageBox messageBox = new MessageBox(UIDicEditorForm.getShell(), SWT.ICON_INFORMATION | SWT.OK);
      messageBox.setMessage("Dictionary file [" + filename + "] has been created OK.");
      messageBox.setText("Info");
      messageBox.open();
   }  // readFromTS_WriteToFile

   /**
    * Unlike the load and save methods, this makes no connectDictionary call before using the
    * dictionary operations.
    */
   public void clearDicTupleSpace() {
	   GameSet.dictionarySpaceOperations.clearDictionary();
   }  // clearDicTupleSpace
}  // DictionaryDBHandler
