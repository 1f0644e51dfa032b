/*
 * Dialog button listener that, on click, works out which permissions the activity still lacks and
 * requests them again through ActivityCompat.
 */
package app.io;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

import net.velberio.ventiscity.MainActivity;

/**
 * Asks again for the permissions still missing, under MainActivity's request code 666.
 */
public class RationaleRetryListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  public RationaleRetryListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Recomputed at click time, so permissions granted since the dialog opened are not asked for
    // again.
    ArrayList<String> missing = MainActivity.getMissingPermissions(activity);
    ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 666);
  }
}
