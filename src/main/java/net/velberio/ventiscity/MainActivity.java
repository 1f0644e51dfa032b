package net.velberio.ventiscity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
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
  /**
   * Permissions that must all be granted before the start page loads; checkRequiredPermissions
   * tests each in order.
   */
  private final String[] requiredPermissions = { "android.permission.READ_PHONE_STATE" };
  /**
   * Request code that onRequestPermissionsResult compares against before re-running the permission
   * check with alreadyChecked set.
   */
  private final int permissionRequestCode = 666;
  private final int settingsRequestCode = 777;
  private final String logTag = "PermissionsCheck";
  /**
   * Both lists are rebuilt on each permission check: this one holds every denied permission, the
   * next only the denied ones with no rationale to show.
   */
  private ArrayList<String> missingPermissions = new ArrayList();
  private ArrayList<String> permanentlyDeniedPermissions = new ArrayList();
  
  /**
   * Returns the live list, not a copy, so callers see the result of the latest permission check.
   */
  public static ArrayList getMissingPermissions(MainActivity activity)
  {
    return activity.missingPermissions;
  }
  
  public static void openAppSettings(MainActivity activity) {
    Intent goToSettingsIntent = new Intent();
    goToSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    goToSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The package: URI opens this app's details screen rather than the general settings list.
    Uri dataUri = Uri.parse("package:" + activity.getPackageName());
    goToSettingsIntent.setData(dataUri);
    // The settings screen runs outside this app's task.
    goToSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // With NO_HISTORY and EXCLUDE_FROM_RECENTS, the settings screen is dropped once the user
    // leaves it and is kept out of recents.
    goToSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    goToSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    activity.startActivity(goToSettingsIntent);
  }
  
  public static void exitApp(MainActivity activity) {
    Log.i("PermissionsCheck", "per\u00f2 li ho gi\u00e0 chiesti all'utente e quindi termino l'app");
    // finishAndRemoveTask exists from API 21 and also removes the task from recents; older
    // versions can only finish the activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
    // FLAG_NO_CREATE returns null instead of creating a PendingIntent. Extras are ignored when
    // intents are matched, so this finds an earlier alarm with the same request code even though
    // extras are added only below.
    PendingIntent previousAlarm = PendingIntent.getBroadcast(this, alarmUniqueId, alarmIntent, PendingIntent.FLAG_NO_CREATE);
    



    if (previousAlarm == null)
    {

      // 7200000 ms is two hours; the period and request code travel as extras to the receiver.
      long intervalMilliseconds = 7200000L;
      alarmIntent.putExtra("period", intervalMilliseconds);
      alarmIntent.putExtra("requestCode", alarmUniqueId);
      

      PendingIntent newAlarmPendingIntent = PendingIntent.getBroadcast(this, alarmUniqueId, alarmIntent, 0);
      
      AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      // ELAPSED_REALTIME counts from boot and does not wake the device; the trigger is 10000 ms,
      // ten seconds, from now.
      int alarmType = AlarmManager.ELAPSED_REALTIME;
      long alarmTriggerTime = SystemClock.elapsedRealtime() + 10000L;
      alarmManager.set(alarmType, alarmTriggerTime, newAlarmPendingIntent);
      isFirstRunAfterReboot = true;
    }
    

    // Stored time data is cleared only when a new alarm was just scheduled, and before
    // forceSynchronization, so that sync starts from empty data.
    if (isFirstRunAfterReboot)
    {
      Log.i(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
      timeSyncUtils.clearTimeData();
    }
    
    timeSyncUtils.forceSynchronization();
    

    Object loaderObject = null;
    try
    {
      // Both reflective steps resolve the same decoded name (tableSel 6, lenSel 1), so the
      // no-argument method is invoked on the instance just built.
      Class loaderCls = Class.forName(decodeString((short) 0, 6, 1));
      Class[] argTypes = { Context.class };
      Constructor ctor = loaderCls.getDeclaredConstructor(argTypes);
      Object[] ctorArgs = { this };
      loaderObject = ctor.newInstance(ctorArgs);
    } catch (Throwable t) {
      // Reflection wraps constructor failures in InvocationTargetException, and rethrowing its
      // cause surfaces the real exception. The throw keyword only satisfies the compiler, since
      // sneakyThrow never returns.
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    

    try
    {

      Method method = Class.forName(decodeString((short) 0, 6, 1)).getMethod("ˏ");
      method.invoke(loaderObject);
    }
    catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    

    Runnable backgroundTask = null;
    try
    {
      Class clazz = Class.forName(decodeString((short) 0, 4, 1));
      Class[] argTypes = { Context.class };
      Object[] args = { this };
      backgroundTask = (Runnable)clazz.getDeclaredConstructor(argTypes).newInstance(args);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    // The task runs on its own thread, which is never joined, concurrently with the rest of
    // onCreate and the permission flow.
    new Thread(backgroundTask).start();
    

    // Set before the permission check because loadUrl may run later, from checkRequiredPermissions
    // after a retry.
    this.launchUrl = "file://_/www/startPage.html";
    

    // Runtime permissions exist only from API 23; earlier versions grant them at install, so the
    // page loads at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
    // The engine Cordova builds by default is kept; only its web view client is replaced before it
    // is returned.
    CordovaWebViewEngine engine = super.makeWebViewEngine();
    SystemWebView webView = (SystemWebView)engine.getView();
    SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine)engine;
    
    AssetManager assetManager = getAssets();
    // Same scheme and host as launchUrl, handed to the client together with the asset manager.
    String urlPrefix = "file://_/";
    

    Object clientHelper = null;
    try
    {
      Class cls = Class.forName(decodeString((short) 0, 5, 1));
      Class[] argTypes = new Class[0];
      Constructor ctor = cls.getDeclaredConstructor(argTypes);
      Object[] emptyArgs = new Object[0];
      clientHelper = ctor.newInstance(emptyArgs);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    

    WebViewClient webViewClient = null;
    try
    {
      // The constructor is looked up by exact parameter types, so the helper built above from
      // tableSel 5 must be an instance of the class decoded with tableSel 2, or newInstance fails.
      Class cls = Class.forName(decodeString((short) 0, 0, 0));
      Class clientHelperClass = Class.forName(decodeString((short) 0, 2, 0));
      Class[] types = { SystemWebViewEngine.class, AssetManager.class, String.class, clientHelperClass };
      Constructor ctor = cls.getDeclaredConstructor(types);
      Object[] args = { systemWebViewEngine, assetManager, urlPrefix, clientHelper };
      webViewClient = (WebViewClient)ctor.newInstance(args);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
    }
    webView.setWebViewClient(webViewClient);
    return engine;
  }
  
  private void checkRequiredPermissions(boolean alreadyChecked) {
    Log.i("PermissionsCheck", "Invocato checkRequiredPermissions con alreadyChecked = " + alreadyChecked);
    // Clearing first keeps repeated checks from piling up duplicate entries.
    this.missingPermissions.clear();
    this.permanentlyDeniedPermissions.clear();
    
    for (int i = 0; i < this.requiredPermissions.length; i++) {
      String permission = this.requiredPermissions[i];
      if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
        this.missingPermissions.add(permission);
        // shouldShowRequestPermissionRationale is false both after "don't ask again" and when the
        // permission was never requested, so on a first check every missing permission is added
        // here too.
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
      // The first pass shows a non-cancelable rationale dialog whose buttons hand off to the retry
      // and cancel listeners.
      if (!alreadyChecked) {
        Log.i("PermissionsCheck", "Tento quindi di richiederli all'utente");
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.permissionDialog)).setTitle(getResourceString(R.string.permission_title)).setMessage(Html.fromHtml(getResourceString(R.string.permission_message))).setCancelable(false).setPositiveButton(getResourceString(R.string.permission_retry), new RationaleRetryListener(this)).setNegativeButton(getResourceString(R.string.permission_cancel), new CancelListener(this)).create().show();
      }
      else
      {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.permissionDialog));
        alertDialog.setTitle(getResourceString(R.string.permission_title));
        // Any permanently denied permission selects the settings dialog with rationale-cancel.
        // Otherwise the settings button uses SettingsOpenListener and cancel exits; both variants
        // share the title and message.
        if ((this.missingPermissions.size() > 0) && (this.permanentlyDeniedPermissions.size() > 0))
        {
          alertDialog.setMessage(getResourceString(R.string.permission_denied_message)).setCancelable(false).setPositiveButton(getResourceString(R.string.permission_settings), new SettingsRetryListener(this)).setNegativeButton(getResourceString(R.string.permission_cancel), new RationaleCancelListener(this));
        }
        else
        {
          alertDialog.setMessage(getResourceString(R.string.permission_denied_message)).setCancelable(false).setPositiveButton(getResourceString(R.string.permission_settings), new SettingsOpenListener(this)).setNegativeButton(getResourceString(R.string.permission_cancel), new ExitListener(this));
        }
        


        alertDialog.create().show();
      }
    }
    else {
      Log.i("PermissionsCheck", "Tutti i permessi sono stati garantiti quindi continuo con la normale esecuzione dell'app :D");
      // Reached only when no permission is missing, so the start page never loads while one is
      // denied.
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
    // Results for other request codes get only the super call's handling.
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
    // The first character comes from ofs alone (111 - 3*ofs). Each further one adds 3659 minus the
    // next table entry, starting at index 4 + 2*tableSel. Example: tableSel 6 and lenSel 1 give
    // len 3 and read entries 16 and 17.
    int prevCharVal = 111 - ofs * 3;
    int keyTweak = 4 + 2 * tableSel;
    // lenSel 0 yields five characters and lenSel 1 yields three; tableSel 0 with len 5 reads
    // indices 4 to 7.
    int len = 5 - lenSel * 2;
    char[] newString = new char[len];
    int prev = len - 1;
    
    if (strBlock == null) {
      prevCharVal = keyTweak + -prev + 3659; keyTweak++;
    }
    while (true)
    {
        newString[i] = ((char)prevCharVal);i++;
      




      // Checked right after each store, so exactly len characters are written and len - 1 table
      // entries are read.
      if (i == len)
        return new String(newString);
      prevCharVal += -strBlock[keyTweak] + 3659;
      keyTweak++;
    }
  }
  
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics are erased, so the cast to T does no runtime check. Callers infer T as an unchecked
    // type, which lets checked exceptions pass without being declared.
    throw (T) thrown;
  }
}
