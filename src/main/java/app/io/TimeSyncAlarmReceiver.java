package app.io;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

/**
 * Set by MainActivity with the extras period and requestCode: on each alarm it synchronizes the
 * time again and sets the next alarm, period later, under the same request code and extras.
 */
public class TimeSyncAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    new TimeSyncUtils(context).forceSynchronization();

    long period = intent.getLongExtra("period", 7200000L);
    int requestCode = intent.getIntExtra("requestCode", 32776);
    Intent nextAlarmIntent = new Intent(context, TimeSyncAlarmReceiver.class);
    nextAlarmIntent.putExtras(intent);
    PendingIntent nextAlarm = PendingIntent.getBroadcast(context, requestCode, nextAlarmIntent, 0);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, nextAlarm);
  }
}
