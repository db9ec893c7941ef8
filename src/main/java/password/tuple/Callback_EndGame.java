/*
 * Passes an end-of-game tuple space event to the form on the SWT display thread via asyncExec and
 * returns false without waiting.
 */
package password.tuple;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;

import org.eclipse.swt.widgets.Display;

import password.player.PasswordGame;
import password.player.UIPlayerForm;

public class Callback_EndGame implements Callback{
	public boolean call(String operation, String tsName, int id,SuperTuple tuple, boolean flag){
		Display display = PasswordGame.getDisplay();
		display.asyncExec(new Runnable(){
			public void run() {		
				UIPlayerForm form = PasswordGame.getForm();
				// The form is read at execution time, so if none is set by then the event is
				// dropped.
				if(form != null){
					form.endGameEvent();
				}
			}
		});
		return false;
	}
}
