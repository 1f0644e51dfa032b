/*
 * Dialog button listener that ends the app through MainActivity.exitApp, whatever dialog or button
 * triggered it.
 */
package app.io;

import android.content.DialogInterface;

import net.velberio.ventiscity.MainActivity;

/**
 * Closes the app when the permissions are refused.
 */
public class CancelListener implements DialogInterface.OnClickListener {
  /**
   * Activity handed to exitApp on click.
   */
  private final MainActivity activity;

  public CancelListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.exitApp(activity);
  }
}
