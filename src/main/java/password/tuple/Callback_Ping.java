/*
 * Turns a tuple space event into a ping notification for the game form. It queues that
 * notification on the SWT display thread with asyncExec and returns false right away.
 */
package password.tuple;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;

import org.eclipse.swt.widgets.Display;

import password.player.PasswordGame;
import password.player.UIPlayerForm;

public class Callback_Ping implements Callback{
  public boolean call(String operation, String tsName, int id,SuperTuple tuple, boolean flag){
		Display display = PasswordGame.getDisplay();
		display.asyncExec(new Runnable(){
			public void run() {		
				UIPlayerForm form = PasswordGame.getForm();
				if ( form != null ) {		
					try {
						// The form is fetched when the task executes. The 20 ms pause blocks the
						// UI thread, and an interrupt logs the error and drops the ping.
						Thread.sleep(20);
					} catch (InterruptedException e) {
						System.err.println("@Callback_Ping::run");
						System.err.println(e.getMessage());
						System.err.println(e.getStackTrace());
						return;
					}
					form.pingEvent();
				}
			}
		});
    return false;
  }
}
