/*
 * Relays a tuple space event to the game form as a new word. The work is queued with asyncExec so
 * it runs on the SWT display thread, and call returns false without waiting for it.
 */
package password.tuple;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;

import org.eclipse.swt.widgets.Display;

import password.player.PasswordGame;
import password.player.UIPlayerForm;

public class Callback_GotNewWord implements Callback{
	public boolean call(String operation, String tsName, int id,SuperTuple tuple, boolean flag){

		Display display = PasswordGame.getDisplay();
		display.asyncExec(new Runnable(){
			public void run() {	
				UIPlayerForm form = PasswordGame.getForm();
				if ( form != null ) {				
					try {
						// Pauses 20 ms on the UI thread first. An interrupt logs the error and
						// skips the notification, as does a form that is null when the task runs.
						Thread.sleep(20);
					} catch (InterruptedException e) {
						System.err.println("@Callback_GotNewWord::run");
						System.err.println(e.getMessage());
						System.err.println(e.getStackTrace());
						return;
					}
					form.newWordEvent();
				}
			}
		});

		return false;
	}
}
