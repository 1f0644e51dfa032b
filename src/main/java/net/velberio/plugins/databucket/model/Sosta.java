/*
 * Models one parking session read from server JSON by Gson, stored through SostaRepository and
 * tied to local notifications. Static helpers build a new SostaRepository per call to list, look
 * up, save or delete sessions. prolunga and termina call SostaService and, when a response
 * arrives, parse its SosteAttive list, copy this object's ambiente, guidAccount and tessera onto
 * each entry, save the list and report through a SostaServiceCallback. The notification helpers
 * find, for one rifVendita, a deadline warning matched by id and an ongoing notification matched
 * by its data payload, then cancel or reschedule them.
 */
package net.velberio.plugins.databucket.model;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.garderel.cordova.plugin.notification.Manager;
import de.garderel.cordova.plugin.notification.Notification;
import de.garderel.cordova.plugin.notification.Options;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velberio.plugins.databucket.helpers.SostaDateHelper;
import net.velberio.plugins.sostaservice.SostaService;
import net.velberio.plugins.sostaservice.SostaServiceCallback;
import net.velberio.plusnetworking.Ambiente;

import app.io.UiDateFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sosta implements Comparable<Sosta> {

    protected static final String TAG = Sosta.class.getSimpleName();
    /**
     * Map keys for the two kinds of notification that getNotificationsForRifVendita returns: the
     * deadline warning and the ongoing in-progress notification.
     */
    private static final String KEY_NOTIFICA_AVVISO_SCADENZA = "notificaAvvisoScadenza";
    private static final String KEY_NOTIFICA_ONGOING = "notificaOngoing";
    /**
     * transient keeps this flag out of Gson and out of JSON; since the class has a no-arg
     * constructor Gson builds instances through it, so the initializer still runs and each parsed
     * Sosta starts not terminated.
     */
    private transient AtomicBoolean mTerminata = new AtomicBoolean(false);
    /**
     * Any of the three JSON names fills this field and output uses "RiferimentoSosta"; the value
     * is the session's key for compareTo, equals, repository lookup and notification matching.
     */
    @SerializedName(alternate = {"RifVendita", "RifSosta"}, value = "RiferimentoSosta")
    public String rifVendita;
    @Nullable
    @SerializedName("DataInizio")
    public DateTime dataInizio;
    /**
     * Read through SostaDateHelper, so in JSON this must be "/Date(millis+offset)/" text.
     */
    @SerializedName("DataFine")
    public DateTime dataFine;
    @Nullable
    @SerializedName("Vettore")
    public String vettore;
    @Nullable
    @SerializedName("Targa")
    public String targa;
    @SerializedName("Importo")
    public double importo;
    @Nullable
    @SerializedName(alternate = "CodParcheggio", value = "CodiceParcheggio")
    public String codiceParcheggio;
    @Nullable
    @SerializedName(alternate = "CodStallo", value = "CodiceStallo")
    public String codiceStallo;
    @Nullable
    @SerializedName("Parcheggio")
    public String parcheggio;
    @SerializedName("Minuti")
    public int minuti;
    @SerializedName("MinutiPagati")
    public int minutiPagati;
    @SerializedName("Prolungabile")
    public boolean prolungabile;
    @Nullable
    @SerializedName("Comune")
    public String comune;
    /**
     * tessera and guidAccount carry no SerializedName, so Gson matches them by field name; the
     * response handlers below overwrite them with the caller's values after parsing.
     */
    @Nullable
    public String tessera;
    @Nullable
    public String guidAccount;
    /**
     * Read through the adapter in JsonHelpers: "test" in any case gives Test and every other
     * string gives Prod.
     */
    public Ambiente ambiente;

    /**
     * Costruttore di default, null o blank
     */
    public Sosta() {}

    /**
     * Costruttore completo
     */
    public Sosta(final String rifVendita,
                 @Nullable final DateTime dataInizio,
                 final DateTime dataFine,
                 @Nullable final String vettore,
                 @Nullable final String targa,
                 final double importo,
                 @Nullable final String codiceParcheggio,
                 @Nullable final String codiceStallo,
                 @Nullable final String parcheggio,
                 final int minuti,
                 final int minutiPagati,
                 final boolean prolungabile,
                 @Nullable final String comune,
                 @Nullable final String tessera,
                 @Nullable final String guidAccount,
                 final Ambiente ambiente) {
        // Stores each argument as given, with no checks, so a null rifVendita or dataFine is
        // accepted here and can fail later in compareTo or updateNotifications.
        this.rifVendita = rifVendita;
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.vettore = vettore;
        this.targa = targa;
        this.importo = importo;
        this.codiceParcheggio = codiceParcheggio;
        this.codiceStallo = codiceStallo;
        this.parcheggio = parcheggio;
        this.minuti = minuti;
        this.minutiPagati = minutiPagati;
        this.prolungabile = prolungabile;
        this.comune = comune;
        this.tessera = tessera;
        this.guidAccount = guidAccount;
        this.ambiente = ambiente;
    }

    public static List<Sosta> allFromRepository(final Context context) {
        return new SostaRepository<>(context, Sosta.class).all();
    }

    public static List<Sosta> attiveFromRepository(final Context context) {
        return new SostaRepository<>(context, Sosta.class).allAttive();
    }

    @Nullable
    public static Sosta fromRepository(final Context context, final String rifVendita) {
        return new SostaRepository<>(context, Sosta.class).get(rifVendita);
    }

    public static void saveToRepository(final Context context,
                                        final List<Sosta> soste,
                                        @Nullable final SQLiteTransactionListener transactionListener) {

        // The listener may be null, as the overloads without one pass it; the repository object
        // lives only for this call.
        new SostaRepository<>(context, Sosta.class).truncateAndAdd(soste, transactionListener);
    }

    public static void saveToRepository(final Context context,
                                        final List<Sosta> soste) {

        saveToRepository(context, soste, null);
    }

    public static void saveToRepository(final Context context,
                                        final JSONArray soste,
                                        @Nullable final SQLiteTransactionListener transactionListener) {

        // The JSONArray goes through its string form into Gson, so element keys must use the
        // SerializedName names and dates the "/Date(...)/" form.
        saveToRepository(context, JsonHelpers.fromJsonArray(soste), transactionListener);
    }

    public static void saveToRepository(final Context context,
                                        final JSONArray soste) {

        saveToRepository(context, JsonHelpers.fromJsonArray(soste));
    }

    public static void deleteAllFromRepository(final Context context,
                                        @Nullable final SQLiteTransactionListener transactionListener) {
        new SostaRepository<>(context, Sosta.class).truncate(transactionListener);
    }

    public static void deleteAllFromRepository(final Context context) {
        deleteAllFromRepository(context, null);
    }

    /**
     * Metodo che esegue la cancellazione di tutte le notifiche all'utente a riguardo di questa sosta tramite rifVendita
     */
    public static void clearNotificationsForRifVendita(final Context context, final int rifVendita) {
        // The number is turned into its decimal string, e.g. 42 becomes "42", so it matches the
        // same notifications as the String overload.
        clearNotificationsForRifVendita(context, String.valueOf(rifVendita));
    }

    /**
     * Metodo che esegue la cancellazione di tutte le notifiche all'utente a riguardo di questa sosta tramite oggetto
     */
    public static void clearNotificationsForRifVendita(final Context context, final Sosta sosta) {
        clearNotificationsForRifVendita(context, sosta.rifVendita);
    }

    /**
     * Scans every notification once and keeps at most one per key; a later match replaces an
     * earlier one, and the loop stops only once both keys are filled.
     */
    private static final Map<String, Notification> getNotificationsForRifVendita(final Context context, final String riferimentoVendita) {
        final Map<String, Notification> notifiche = new HashMap<>();
        // Any exception, such as parseInt on a null or non-numeric rifVendita, ends the scan; it
        // is printed and whatever was found so far is returned, so a non-numeric rifVendita gives
        // an empty map.
        try {
            for (Notification l_current : Manager.getInstance(context).getAll()) {
                if (notifiche.containsKey(KEY_NOTIFICA_ONGOING) && notifiche.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
                    break;
                }

                // The deadline warning is recognised by its numeric id, e.g. rifVendita "1234"
                // matches id 1234; continue skips the ongoing check for it.
                if (Integer.parseInt(riferimentoVendita) == l_current.getId()) {
                    notifiche.put(KEY_NOTIFICA_AVVISO_SCADENZA, l_current); // Notifica avviso scadenza sosta
                    continue;
                }

                if (l_current.getOptions().isOngoing()) { // notifica ricorrente sosta in corso
                    // A notification without data reads as "{}", so it matches nothing and the
                    // scan goes on.
                    String rif = new JSONObject(l_current.getOptions().getDict().optString("data", "{}")).optString("rifVendita");
                    // The comparison ignores case, against the rifVendita key inside the
                    // notification's data JSON.
                    if (rif != null && rif.equalsIgnoreCase(riferimentoVendita)) {
                        notifiche.put(KEY_NOTIFICA_ONGOING, l_current); // Notifica ongoing sosta
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notifiche;
    }

    /**
     * Metodo che esegue la cancellazione di tutte le notifiche all'utente a riguardo di questa sosta tramite rifVendita
     */
    public static void clearNotificationsForRifVendita(final Context context, final String rifVendita) {
        Map<String, Notification> notifiche = getNotificationsForRifVendita(context, rifVendita);

        // Cancels whichever of the two notifications was found; if neither exists nothing happens.
        if (notifiche.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
            notifiche.get(KEY_NOTIFICA_AVVISO_SCADENZA).cancel();
        }

        if (notifiche.containsKey(KEY_NOTIFICA_ONGOING)) {
            notifiche.get(KEY_NOTIFICA_ONGOING).cancel();
        }
    }

    /**
     * Metodo che esegue l'aggiornamento delle notifiche all'utente a riguardo di questa sosta
     */
    public static void updateNotifications(final Context context, final Sosta sosta) throws JSONException {
        // Eseguo update notifiche utente tramite plugin cordova
        Map<String, Notification> notifiche = getNotificationsForRifVendita(context, sosta.rifVendita);

        // setAt takes epoch seconds, so the warning moves to 15 minutes before dataFine, e.g. end
        // 10:30 gives 10:15; a null dataFine throws NullPointerException to the caller, since
        // nothing here catches it.
        if (notifiche.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) { // Notifica avviso scadenza sosta
            Notification notifica = notifiche.get(KEY_NOTIFICA_AVVISO_SCADENZA);
            // The existing options are copied into a fresh Options so only the time changes, and a
            // new Notification built with the old builder is scheduled.
            Options dict = new Options(context).parse(notifica.getOptions().getDict());
            dict.setAt(sosta.dataFine.minusMinutes(15).getMillis() / 1000);
            Notification notificaModificata = new Notification(context, dict, notifica.builder, null);

            notificaModificata.schedule();
        }

        if (notifiche.containsKey(KEY_NOTIFICA_ONGOING)) { // notifica ricorrente sosta in corso
            Notification notifica = notifiche.get(KEY_NOTIFICA_ONGOING);
            Options dict = new Options(context).parse(notifica.getOptions().getDict());
            // The ongoing notification is timed at dataInizio, which is Nullable, so a session
            // without a start time throws here; its text shows the formatted end time.
            dict.setAt(sosta.dataInizio.getMillis() / 1000);
            dict.setText(UiDateFormat.getInstance().format(sosta.dataFine));

            // The existing data payload is kept, so its rifVendita still lets the next lookup find
            // this notification, and only endTime is added or replaced.
            JSONObject l_extra = new JSONObject(notifica.getOptions().getDict().optString("data", "{}"));
            // endTime uses ISODateTimeFormat.dateTime() with no explicit zone, unlike toISO8601.
            l_extra.put("endTime", ISODateTimeFormat.dateTime().print(sosta.dataFine));
            dict.setExtra(l_extra);

            Notification notificaModificata = new Notification(context, dict, notifica.builder, null);

            notificaModificata.schedule();
        }
    }

    /**
     * Metodo che esegue l'aggiornamento delle notifiche all'utente sull'oggetto corrente
     */
    public void updateNotifications(final Context context) throws JSONException {
        updateNotifications(context, this);
    }

    /**
     * Prolunga una sosta ed aggiorna le soste a database
     */
    public void prolunga(@NonNull final Context context, final DateTime newDataFine, @NonNull final SostaServiceCallback<Sosta> callback) {
        try {
            // Checked before any request; the thrown exception lands in the outer catch, so a
            // terminated session is reported through callback.onFailure at once instead of
            // propagating.
            if (mTerminata.get()) {
                throw new RuntimeException("Impossibile prolngare una sosta già terminata terminata");
            }

            // newDataFine is sent as an ISO-8601 string in UTC.
            new SostaService(context, ambiente).extendParkingTime(tessera, guidAccount, SostaDateHelper.toISO8601(newDataFine, DateTimeZone.UTC), vettore, rifVendita, new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    Log.e(TAG, "onFailure, caused by:", e);
                    callback.onFailure(Sosta.this, e);
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    try {
                        final JSONObject output = SostaService.getJsonResponseBody(response);

                        // The session list sits under Data.SosteAttive; a missing key throws
                        // JSONException, which the catch below turns into onFailure.
                        List<Sosta> soste
                                = JsonHelpers.fromJsonArray(output.getJSONObject("Data").getJSONArray("SosteAttive"));

                        for (Sosta sosta : soste) {
                            // These three values are copied from this object so each saved row
                            // keeps the caller's environment and account.
                            sosta.ambiente = Sosta.this.ambiente;
                            sosta.guidAccount = Sosta.this.guidAccount;
                            sosta.tessera = Sosta.this.tessera;
                        }

                        Sosta.saveToRepository(context, soste);
                        // Reloads by this rifVendita, so the callback gets the stored copy, which
                        // is null when the session is not in the returned list.
                        Sosta sosta = Sosta.fromRepository(context, Sosta.this.rifVendita);

                        callback.onSuccess(sosta);
                    } catch (Exception e) {
                        Log.e(TAG, "Errore su onResponse, caused by:", e);
                        callback.onFailure(Sosta.this, e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Errore su prolunga, caused by:", e);
            callback.onFailure(Sosta.this, e);
        }
    }

    /**
     * Forza lo stato di terminata su un oggetto Sosta
     */
    public synchronized void setTerminata() {
        // Nothing in this class clears the flag, so after this call prolunga and termina always
        // fail.
        mTerminata.set(true);
    }

    /**
     * Termina una Sosta
     */
    public void termina(@NonNull final Context context, @NonNull final SostaServiceCallback<Sosta> callback) {
        // Named alias for this; the loop variable below has the same name, but its scope ends with
        // the loop, so onSuccess gets this object.
        final Sosta sosta = this;

        try {
            if (mTerminata.get()) {
                throw new RuntimeException("Sosta già terminata");
            }

            new SostaService(context, ambiente).stopParking(tessera,
                    guidAccount,
                    vettore,
                    rifVendita,
                    new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            Log.e(TAG, "onFailure, caused by:", e);
                            callback.onFailure(Sosta.this, e);
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) {
                            try {
                                final JSONObject output = SostaService.getJsonResponseBody(response);
                                // Set as soon as the body is read, before parsing, so a later
                                // parse error still leaves this session terminated while reporting
                                // onFailure.
                                sosta.setTerminata();

                                List<Sosta> soste
                                        = JsonHelpers.fromJsonArray(output.getJSONObject("Data").getJSONArray("SosteAttive"));

                                for (Sosta sosta : soste) {
                                    sosta.ambiente = Sosta.this.ambiente;
                                    sosta.guidAccount = Sosta.this.guidAccount;
                                    sosta.tessera = Sosta.this.tessera;
                                }

                                Sosta.saveToRepository(context, soste);

                                // Unlike prolunga there is no reload; the callback receives this
                                // object itself.
                                callback.onSuccess(sosta);
                            } catch (Exception e) {
                                Log.e(TAG, "Errore su onResponse, caused by:", e);
                                callback.onFailure(Sosta.this, e);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Errore su termina, caused by:", e);
            callback.onFailure(Sosta.this, e);
        }
    }

    /**
     * Implements Comparable
     */
    @Override
    public int compareTo(final Sosta O) {
        // Orders by rifVendita as text, so "100" sorts before "20"; a null rifVendita on either
        // side throws NullPointerException.
        return this.rifVendita.compareTo(O.rifVendita);
    }

    /**
     * Overloads rather than overrides equals(Object), so it runs only when the argument's static
     * type is Sosta; collections and Object-typed calls use identity. Two null rifVendita values
     * count as equal.
     */
    public boolean equals(final Sosta O) {
        return this.rifVendita == null ? O.rifVendita == null : this.rifVendita.equals(O.rifVendita);
    }

    public void clearNotifications(final Context context) {
        clearNotificationsForRifVendita(context, this.rifVendita);
    }

    /**
     * Aggiorna l'elenco delle soste attive nel repository e richiama il callback method
     */
    public void aggiornaElencoSosteAttive(@NonNull final Context context,
                                          @NonNull final Ambiente ambiente,
                                          final String guidAccount,
                                          final String tessera,
                                          @NonNull final SostaServiceCallback<List<Sosta>> callback) {
        // Uses only its parameters, not this object's fields; the list here is the top-level Data
        // array rather than Data.SosteAttive.
        try {
            new SostaService(context, ambiente).fetchSosteAttive(tessera, new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // Failures always pass an empty list, never null, as the first callback
                    // argument.
                    callback.onFailure(new ArrayList<Sosta>(), e);
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    try {
                        final JSONObject output = SostaService.getJsonResponseBody(response);

                        List<Sosta> soste = JsonHelpers.fromJsonArray(output.getJSONArray("Data"));

                        for (Sosta sosta : soste) {
                            sosta.ambiente = ambiente;
                            sosta.guidAccount = guidAccount;
                            sosta.tessera = tessera;
                        }

                        Sosta.saveToRepository(context, soste);

                        // Success reports what attiveFromRepository returns after saving, not the
                        // parsed list itself.
                        callback.onSuccess(Sosta.attiveFromRepository(context));
                    } catch (Exception ex) {
                        callback.onFailure(new ArrayList<Sosta>(), ex);
                    }
                }
            });
        } catch (Exception e) {
            // Catches errors thrown while starting the request, before any callback from the
            // service.
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            callback.onFailure(new ArrayList<Sosta>(), e);
        }
    }

    public final static class JsonHelpers {

        /**
         * Built on first use by getGson and then reused for all parsing.
         */
        private static Gson gson = null;

        private static Gson getGson() {
            if (gson == null) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(DateTime.class, new SostaDateHelper())
                        .registerTypeAdapter(Ambiente.class, new JsonDeserializer<Ambiente>() {
                            @Override
                            public final Ambiente deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
                                // Case-insensitive match, so "Test" or "TEST" gives Test and any
                                // other string, including unknown values, gives Prod.
                                if (json.getAsString().equalsIgnoreCase("test")) {
                                    return Ambiente.Test;
                                } else {
                                    return Ambiente.Prod;
                                }
                            }
                        })
                        .registerTypeAdapter(Ambiente.class, new JsonSerializer<Ambiente>() {
                            @Override
                            public final JsonElement serialize(final Ambiente src, final Type typeOfSrc, final JsonSerializationContext context) {
                                // Writes lowercase names that the deserializer above maps back to
                                // the same value.
                                return new JsonPrimitive(src == Ambiente.Test ? "test" : "prod");
                            }
                        })
                        .create();
            }

            return gson;
        }

        public static Sosta fromJson(final JsonElement jsonObject) {
            return getGson().fromJson(jsonObject, Sosta.class);
        }

        public static List<Sosta> fromJsonArray(final JSONArray jsonArray) {
            // The TypeToken subclass keeps the generic type ArrayList<Sosta>, so Gson builds Sosta
            // elements instead of plain maps.
            Type listType = new TypeToken<ArrayList<Sosta>>() {}.getType();
            return getGson().fromJson(jsonArray.toString(), listType);
        }
    }
}
