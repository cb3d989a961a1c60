/*
 * Runnable that, when run, shows the stored message as a long toast using the base context of the
 * stored activity.
 */
package alex.coffeeroasterpro;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
  private final String message;
  private Activity activity;
  ToastRunnable(Activity activity, String message){
    this.activity=activity;
    this.message = message;
  }
  public void run(){
      Context ctx = activity.getBaseContext();
      Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
  }
}
