package app.io;

import android.content.DialogInterface;

import net.velberio.ventiscity.MainActivity;

/**
 * Opens the app's settings, where the missing permissions can be granted.
 */
public class SettingsOpenListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  public SettingsOpenListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.openAppSettings(activity);
  }
}
