package net.velberio.ventiscity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebViewClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import app.io.ReflectiveLoader;
import app.io.CancelListener;
import app.io.SettingsRetryListener;
import app.io.ExitListener;
import app.io.TimeSyncAlarmReceiver;
import app.io.ResourceErrorReporter;
import app.io.RationaleCancelListener;
import app.io.RationaleRetryListener;
import app.io.SettingsOpenListener;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity
  extends CordovaActivity
{
  private final String[] requiredPermissions = { "android.permission.READ_PHONE_STATE" };
  private final int permissionRequestCode = 666;
  private final int settingsRequestCode = 777;
  private final String logTag = "PermissionsCheck";
  private ArrayList<String> missingPermissions = new ArrayList();
  private ArrayList<String> permanentlyDeniedPermissions = new ArrayList();
  
  /**
   * Returns the live list, not a copy. Its contents change on every permission check.
   */
  public static ArrayList getMissingPermissions(MainActivity activity)
  {
    return activity.missingPermissions;
  }
  
  public static void openAppSettings(MainActivity activity) {
    Intent goToSettingsIntent = new Intent();
    goToSettingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
    goToSettingsIntent.addCategory("android.intent.category.DEFAULT");
    String prefix = "package:";String packageName = activity.getPackageName();
    Uri dataUri = Uri.parse(prefix + packageName);
    goToSettingsIntent.setData(dataUri);
    // Flags: NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS, so the settings screen runs outside
    // this app's task.
    goToSettingsIntent.addFlags(268435456);
    goToSettingsIntent.addFlags(1073741824);
    goToSettingsIntent.addFlags(8388608);
    activity.startActivity(goToSettingsIntent);
  }
  
  public static void exitApp(MainActivity activity) {
    Log.i("PermissionsCheck", "per\u00f2 li ho gi\u00e0 chiesti all'utente e quindi termino l'app");
    // From API 21 the task is also removed from the recents list.
    if (Build.VERSION.SDK_INT >= 21) {
      activity.finishAndRemoveTask();
    } else {
      activity.finish();
    }
  }
  

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    

    boolean isFirstRunAfterReboot = false;
    


    TimeSyncUtils timeSyncUtils = new TimeSyncUtils(this);
    

    Intent alarmIntent = new Intent(this, TimeSyncAlarmReceiver.class);
    int alarmUniqueId = 32776;
    PendingIntent previousAlarm = PendingIntent.getBroadcast(this, alarmUniqueId, alarmIntent, 536870912);
    



    if (previousAlarm == null)
    {

      // 7200000 ms is 2 hours, passed to the receiver as an extra. The first alarm fires 10000 ms,
      // or 10 s, of elapsed realtime from now.
      long intervalMilliseconds = 7200000L;
      Intent newAlarmIntent = alarmIntent;
      newAlarmIntent.putExtra("period", intervalMilliseconds);
      newAlarmIntent.putExtra("requestCode", alarmUniqueId);
      

      PendingIntent newAlarmPendingIntent = PendingIntent.getBroadcast(this, alarmUniqueId, newAlarmIntent, 0);
      
      String alarmServices = "alarm";
      AlarmManager alarmManager = (AlarmManager) getSystemService(alarmServices);
      int alarmType = AlarmManager.ELAPSED_REALTIME;
      long alarmTriggerTime = SystemClock.elapsedRealtime() + 10000L;
      alarmManager.set(alarmType, alarmTriggerTime, newAlarmPendingIntent);
      isFirstRunAfterReboot = true;
    }
    

    // Stored time data is cleared only when the alarm had to be rescheduled, and before
    // forceSynchronization, so the sync doesn't start from data kept from before the reboot.
    if (isFirstRunAfterReboot)
    {
      Log.i(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
      timeSyncUtils.clearTimeData();
    }
    
    timeSyncUtils.forceSynchronization();
    

    Object loaderObject = null;
    try
    {
      Class loaderCls = ReflectiveLoader.loadClass(decodeString((short) 0, 6, 1));
      Class[] argTypes = { Context.class };
      Constructor ctor = loaderCls.getDeclaredConstructor(argTypes);
      Object[] ctorArgs = { this };
      loaderObject = ctor.newInstance(ctorArgs);
    } catch (Throwable t) {
      // Any failure to construct or run these objects aborts onCreate.
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    

    try
    {

      Method method = ReflectiveLoader.loadClass(decodeString((short) 0, 6, 1)).getMethod("ˏ", (Class[])null);
      method.invoke(loaderObject, new Object[0]);
    }
    catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    

    Object reportedException = null;
    try
    {
      Class clazz = ReflectiveLoader.loadClass(decodeString((short) 0, 4, 1));
      Class[] argTypes = { Context.class };
      Object[] args = { this };
      reportedException = (Runnable)clazz.getDeclaredConstructor(argTypes).newInstance(args);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    new Thread((Runnable)reportedException).start();
    

    // Must be set before either branch below, since both eventually load it. Its prefix matches
    // the urlPrefix given to the WebViewClient.
    this.launchUrl = "file://_/www/startPage.html";
    

    // Runtime permission checks exist only from API 23. Below that the page loads at once, while
    // from API 23 it loads only once every required permission is granted.
    if (Build.VERSION.SDK_INT >= 23) {
      checkRequiredPermissions(false);
    }
    else
    {
      loadUrl(this.launchUrl);
    }
  }
  






  @Override
  protected CordovaWebViewEngine makeWebViewEngine()
  {
    // The client is replaced on the engine the superclass created, so Cordova's own engine setup
    // is kept.
    CordovaWebViewEngine engine = super.makeWebViewEngine();
    SystemWebView webView = (SystemWebView)engine.getView();
    SystemWebViewEngine engineView = (SystemWebViewEngine)engine;
    
    AssetManager assetManager = getAssets();
    String urlPrefix = "file://_/";
    

    Object hackerNewsCacheInstance = null;
    try
    {
      Class cls = ReflectiveLoader.loadClass(decodeString((short) 0, 5, 1));
      Class[] argTypes = new Class[0];
      Constructor ctor = cls.getDeclaredConstructor(argTypes);
      Object[] emptyArgs = new Object[0];
      hackerNewsCacheInstance = ctor.newInstance(emptyArgs);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    

    WebViewClient webViewClient = null;
    try
    {
      String obStr = decodeString((short) 0, 0, 0);
      Class cls = ReflectiveLoader.loadClass(obStr);
      Class hackerNewsClient = ReflectiveLoader.loadClass(decodeString((short) 0, 2, 0));
      Class[] types = { SystemWebViewEngine.class, AssetManager.class, String.class, hackerNewsClient };
      Constructor ctor = cls.getDeclaredConstructor(types);
      Object[] args = { engineView, assetManager, urlPrefix, hackerNewsCacheInstance };
      webViewClient = (WebViewClient)ctor.newInstance(args);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    webView.setWebViewClient(webViewClient);
    return engine;
  }
  
  /**
   * alreadyChecked is false on the first check from onCreate and true after a permission result
   * comes back, when only the settings or exit dialogs are offered.
   */
  private void checkRequiredPermissions(boolean alreadyChecked) {
    Log.i("PermissionsCheck", "Invocato checkRequiredPermissions con alreadyChecked = " + alreadyChecked);
    // Both lists are rebuilt on every call, so their contents reflect only the latest check.
    this.missingPermissions.clear();
    this.permanentlyDeniedPermissions.clear();
    
    for (int i = 0; i < this.requiredPermissions.length; i++) { String permission;
      // -1 is PackageManager.PERMISSION_DENIED.
      if (ContextCompat.checkSelfPermission(this, permission = this.requiredPermissions[i]) == -1) {
        this.missingPermissions.add(permission);
        // This is also false for a permission never asked for, so on the first check every missing
        // permission lands here. The first pass ignores this list.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
        {
          Log.i("PermissionsCheck", "L'utente ha spuntato \"Non chiedere pi\u00f9\" per il permesso " + permission);
          this.permanentlyDeniedPermissions.add(permission);
        }
      }
    }
    if (this.missingPermissions.size() > 0)
    {
      Log.i("PermissionsCheck", "Uno o più permessi non sno concessi");
      if (!alreadyChecked) {
        Log.i("PermissionsCheck", "Tento quindi di richiederli all'utente");
        new AlertDialog.Builder(new ContextThemeWrapper(this, 2131296400)).setTitle(getResourceString(2131165346)).setMessage(Html.fromHtml(getResourceString(2131165347))).setCancelable(false).setPositiveButton(getResourceString(2131165344), new RationaleRetryListener(this)).setNegativeButton(getResourceString(2131165342), new CancelListener(this)).create().show();
      }
      else
      {
        AlertDialog.Builder alertDialog;
        


        (alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, 2131296400))).setTitle(getResourceString(2131165346));
        if ((this.missingPermissions.size() > 0) && (this.permanentlyDeniedPermissions.size() > 0))
        {
          alertDialog.setMessage(getResourceString(2131165345)).setCancelable(false).setPositiveButton(getResourceString(2131165343), new SettingsRetryListener(this)).setNegativeButton(getResourceString(2131165342), new RationaleCancelListener(this));
        }
        else
        {
          alertDialog.setMessage(getResourceString(2131165345)).setCancelable(false).setPositiveButton(getResourceString(2131165343), new SettingsOpenListener(this)).setNegativeButton(getResourceString(2131165342), new ExitListener(this));
        }
        


        alertDialog.create().show();
      }
    }
    else {
      Log.i("PermissionsCheck", "Tutti i permessi sono stati garantiti quindi continuo con la normale esecuzione dell'app :D");
      loadUrl(this.launchUrl);
    }
  }
  
  // Looks up a string resource; a missing one is reported before the exception is rethrown.
  private String getResourceString(int resId) {
    Resources resources = getResources();
    try {
      return resources.getString(resId);
    } catch (Resources.NotFoundException e) {
      ResourceErrorReporter.reportMissingResource("net.velberio.ventiscity.MainActivity", resId);
      throw e;
    }
  }
  

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results for other request codes are ignored. The grant results themselves are not read: the
    // recheck queries the current permission state again.
    if (requestCode == this.permissionRequestCode) {
      checkRequiredPermissions(true);
    }
  }
  

    private static final short[] encodedStrings = { 28, 13, 44, 111, 3724, 3606, 3647, 3692, 3724, 3638, 3647, 3628, 3724, -3803, 3724, 2053, 3724, 3803 };
  private static int decodeKey = 42;
    
  // Rebuilds an obfuscated string from the encoded table.
  private static String decodeString(short ofs, int tableSel, int lenSel) {
    int i = 0;
    short[] strBlock = encodedStrings;
    int prevCharVal = 111 - ofs * 3;
    int keyTweak = 4 + 2 * tableSel;
    // lenSel 0 gives 5 chars and lenSel 1 gives 3. keyTweak is the table index read from, starting
    // at 4 + 2 * tableSel.
    int len = 5 - lenSel * 2;
    char[] newString = new char[len];
    int prev = len - 1;
    
    if (strBlock == null) {
      prevCharVal = keyTweak + -prev + 3659; keyTweak++;
    }
    while (true)
    {
        // The first char is always 111 - 3 * ofs. Each later one adds 3659 minus the next table
        // entry to the previous char.
        newString[i] = ((char)prevCharVal);i++;
      




      if (i == len)
        return new String(newString);
      prevCharVal += -strBlock[keyTweak] + 3659;
      keyTweak++;
    }
  }
  
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
