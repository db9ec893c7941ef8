/*
 * Receives a tuple space event on a non-UI thread and passes it to the game form as a dictionary
 * change. SWT widgets may only be touched on the display thread, so the work is queued with
 * asyncExec and call returns false at once.
 */
package password.tuple;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;

import org.eclipse.swt.widgets.Display;

import password.player.PasswordGame;
import password.player.UIPlayerForm;

public class Callback_DictionaryChange implements Callback{
	public boolean call(String operation, String tsName, int id,SuperTuple tuple, boolean flag){
		Display display = PasswordGame.getDisplay();
		display.asyncExec(new Runnable(){
			public void run() {	
				UIPlayerForm form = PasswordGame.getForm();
				if ( form != null ) {
					try {
						// The form is looked up when the task runs, not when the event arrived.
						// The 20 ms pause blocks the UI thread, and an interrupt logs the error
						// and drops the event.
						Thread.sleep(20);
					} catch (InterruptedException e) {
						System.err.println("@Callback_DictionaryChange::run");
						System.err.println(e.getMessage());
						System.err.println(e.getStackTrace());
						return;
					}				
					form.dictionaryChangeEvent();
				}
			}
		});
		return false;
	}
}
