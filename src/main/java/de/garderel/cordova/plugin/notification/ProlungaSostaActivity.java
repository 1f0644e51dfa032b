/*
 * Asks the user to confirm extending a Sosta, then carries out the extension with this activity as
 * the callback. onCreate stores the launching intent's extras and shows a dialog. The positive
 * button rebuilds a Notification from the stored NOTIFICATION_OPTIONS JSON, reads extendMinutes
 * and rifVendita from its data field, loads the Sosta and calls prolunga. The result comes back
 * through onSuccess or onFailure. Errors and results are shown in alerts whose Ok button finishes
 * the activity.
 */
package de.garderel.cordova.plugin.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.Toast;

import de.garderel.cordova.plugin.LyfecycleHandler;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import net.velberio.plugins.PlatformUtils.PlatformUtils;
import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.plugins.sostaservice.SostaServiceCallback;

import app.io.UiDateFormat;
import app.io.ResourceErrorReporter;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ProlungaSostaActivity extends Activity implements SostaServiceCallback<Sosta> {

    public static final String TAG = ProlungaSostaActivity.class.getSimpleName();
    /**
     * Set once in onCreate from the launching intent and read later, when the user confirms.
     */
    private Bundle mBundle;
    /**
     * Keyed by rifVendita; a later request for the same rifVendita replaces the earlier entry.
     */
    protected Map<String, Notification> notifications = new ArrayMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataBucket.initializeInstance(this);

        mBundle = getIntent().getExtras();
        // Closes system dialogs such as the notification shade, which would otherwise cover the
        // dialog built below.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Not cancelable, so Back cannot dismiss it and only its buttons close it; the theme and
        // texts come from the main app package through PlatformUtils.
        AlertDialog md = new AlertDialog.Builder(new ContextThemeWrapper(this, PlatformUtils.getResourceIdentifierFromMainPackage(this, "style", "alertDialog")))
                .setTitle(PlatformUtils.getStringResourceFromMainPackage(this, "app_name"))
                .setMessage(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_PROLUNGA_MSG"))
                .setCancelable(false)
                .setPositiveButton(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_PROLUNGA"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Notification _notificationToProlunga = getNotificationFromBundle();
                            // Null means the options JSON failed to parse, and the generic error
                            // alert is already showing.
                            if (_notificationToProlunga != null) {
                                prolungaSosta(_notificationToProlunga);
                            }
                        }
                    }
                })
                .setNegativeButton(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_ANNULLA"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            finish();
                        }
                    }
                })

                .create();

        md.show();
        // Buttons can be fetched only once the dialog has been shown, so the colours are set after
        // show().
        Button positive = md.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = md.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (positive != null) {
            positive.setTextColor(Color.parseColor("#F5A623"));
        }
        if (negative != null) {
            negative.setTextColor(Color.GRAY);
        }
    }




    /**
     * Builds the Notification from the NOTIFICATION_OPTIONS JSON string; on a parse error it shows
     * the generic error alert and returns null.
     */
    private Notification getNotificationFromBundle() {
        Notification notification = null;
        try {
            String _option = mBundle.getString("NOTIFICATION_OPTIONS");
            JSONObject _json = new JSONObject(_option);
            Builder builder = new Builder(this, _json);
            notification = builder.build();

        } catch (JSONException ex) {
            ex.printStackTrace();
            notifyGenericError();
            return null;
        }
        return notification;
    }


    /**
     * Parses the notification's data field, which defaults to "{}" when absent, and then starts
     * the extension request.
     */
    private void prolungaSosta(Notification notificationToRemove) {
        JSONObject _json = null;
        try {
            // On a parse error _json stays null, so the alert is shown and nothing further runs.
            _json = new JSONObject(notificationToRemove.getOptions().getDict().optString("data", "{}"));

        }catch (JSONException ex) {
            notifyGenericError();
        }

        if(_json != null) {
            // Missing keys make getInt or getString throw, as with the default "{}"; a failing
            // lookup or request call does too, and each case lands in the generic error below.
            try {
                int extentMinutes = _json.getInt("extendMinutes");
                String rifVendita = _json.getString("rifVendita");

                Sosta _sosta = Sosta.fromRepository(this, rifVendita);
                // Add the extension minutes to the current end date. With zero minutes the request
                // is sent with the unchanged end date.
                DateTime _newDataFine = _sosta.dataFine.plusMinutes(extentMinutes);
                // For example, an end of 10:30 with extendMinutes 30 requests 11:00; the answer
                // arrives in onSuccess or onFailure.
                _sosta.prolunga(this, _newDataFine, this);
                // Stored only after prolunga returns without throwing.
                notifications.put(rifVendita, notificationToRemove);
            } catch (Exception ex) {
                notifyGenericError();
            }
        }
   }

    protected final void notifyGenericError() {
        String errorMessage = PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_GENERIC_ERROR");
        this.makeAlert(errorMessage);
    }

    /**
     * Posts through runOnUiThread, so it can be called from any thread.
     */
    protected void makeToast(final String message) {
        final Activity activity = this;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Built on the UI thread, so background callbacks can call it; pressing Ok finishes the
     * activity, which ends the flow.
     */
    protected void makeAlert(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ProlungaSostaActivity.this;
                AlertDialog md = new AlertDialog.Builder(new ContextThemeWrapper(activity, PlatformUtils.getResourceIdentifierFromMainPackage(activity, "style", "alertDialog")))
                        .setTitle(PlatformUtils.getStringResourceFromMainPackage(activity, "app_name"))
                        .setMessage(message)
                        .setCancelable(true)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProlungaSostaActivity.this.finish();
                            }
                        })
                        .create();
                md.show();
            }
        });
    }

    protected void tellJavascriptToResume() {
        try{
            String appSchema = PlatformUtils.getStringResourceFromMainPackage(this, "appschema");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appSchema + "://go?action=sosta_refresh"));
            startActivity(intent);
        }
        catch (Exception ex) {
            Log.e(TAG, "Unable to send reload message to app", ex);
        }
    }

    /**
     * Refreshes the extended Sosta's notifications and formats its new end date into the
     * SOSTA_EXTENDED text. The refresh URI is opened only while isApplicationInForeground is true.
     * Any exception switches to the generic error alert.
     */
    @Override
    public void onSuccess(Sosta result) {
        try {
            result.updateNotifications(this);
            String dataFine = UiDateFormat.getInstance().format(result.dataFine);
            String message = String.format(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_EXTENDED"), dataFine);
            this.makeAlert(message);

            if (LyfecycleHandler.isApplicationInForeground()) {
                this.tellJavascriptToResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.notifyGenericError();
        }
    }

    @Override
    public void onFailure(final Sosta s, Exception e) {

        // An unknown host or a timeout gets the network error text and returns at once, without
        // rechecking the list.
        if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
            Resources resources = getResources();
            int id = getResources().getIdentifier("SOSTA_NETWORK_ERROR", "string", getApplicationContext().getPackageName());
            // An id of 0 means the string is absent: it is reported here, then getString throws
            // NotFoundException, which is reported again and rethrown.
            if (id == 0) {
                ResourceErrorReporter.reportMissingResource("de.garderel.cordova.plugin.notification.ProlungaSostaActivity", "SOSTA_NETWORK_ERROR", "string");
            }
            String networkError;
            try {
                networkError = resources.getString(id);
            } catch (Resources.NotFoundException notFound) {
                ResourceErrorReporter.reportMissingResource("de.garderel.cordova.plugin.notification.ProlungaSostaActivity", id);
                throw notFound;
            }
            this.makeAlert(networkError);
            return;
        }

        // Any other failure shows the generic error and then reloads the active list, using s's
        // ambiente, guidAccount and tessera.
        this.notifyGenericError();

        s.aggiornaElencoSosteAttive(this, s.ambiente, s.guidAccount, s.tessera, new SostaServiceCallback<List<Sosta>>() {
            @Override
            public void onSuccess(List<Sosta> result) {
                boolean found = false;
                for (Sosta other : result) {
                    // Matching depends on Sosta.equals.
                    if (other.equals(s)) {
                        found = true;
                        break;
                    }
                }

                // Notifications are cleared only when s no longer appears in the returned list.
                if (found == false) {
                    s.clearNotifications(ProlungaSostaActivity.this);
                }
            }

            @Override
            public void onFailure(@Nullable List<Sosta> result, Exception error) {
                Log.e(TAG, error.getMessage());
            }
        });
    }
}
