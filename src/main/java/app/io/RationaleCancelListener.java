package app.io;

import android.content.DialogInterface;

import net.velberio.ventiscity.MainActivity;

/**
 * Closes the app when the user will not go to the settings.
 */
public class RationaleCancelListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  public RationaleCancelListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.exitApp(activity);
  }
}
