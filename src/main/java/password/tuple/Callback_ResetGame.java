/*
 * Passes a reset-game tuple space event to the form on the SWT display thread via asyncExec and
 * returns false immediately.
 */
package password.tuple;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;

import org.eclipse.swt.widgets.Display;

import password.player.PasswordGame;
import password.player.UIPlayerForm;

public class Callback_ResetGame implements Callback{
  public boolean call(String operation, String tsName, int id,SuperTuple tuple, boolean flag){
  	
  	Display display = PasswordGame.getDisplay();
		display.asyncExec(new Runnable(){
			public void run() {	
				UIPlayerForm form = PasswordGame.getForm();
				// Resets without any delay. If no form is set when the queued task runs, the event
				// is dropped.
				if ( form != null ) {							
					form.resetGameEvent();
				}
			}
		});

    return false;
  }
}
