package app.io;

import android.content.DialogInterface;

import net.velberio.ventiscity.MainActivity;

/**
 * Opens the app's settings, where permanently denied permissions can be granted.
 */
public class SettingsRetryListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  public SettingsRetryListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.openAppSettings(activity);
  }
}
