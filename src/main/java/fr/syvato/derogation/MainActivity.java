/*
 * Collects a person's identity, address, chosen exit reasons and a drawn signature, keeps them in
 * the activity's private SharedPreferences, and turns them into an attestation in one of two ways:
 * a local HTML page, shown as a live preview or sent to the system print service, or a PDF made by
 * an external web form. On resume the stored values are pushed into the fields, and TextWatchers
 * then write every later edit back to preferences and rebuild the preview. Generation validates
 * the fields, loads the external form into the preview WebView and injects a script that fills it
 * and submits it. The saved file path comes back through a JavaScript bridge and is stored for the
 * open button. A background version check may offer an update link.
 */
package fr.syvato.derogation;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen whose state lives in the underscore fields. readValues refreshes those fields from
 * the widgets before any output is built, so they are only as current as the last readValues call.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Log tag for the generation, WebView and permission paths; the other logs use literal tags.
     */
    static String TAG = "genpdf";
    private String _firstName;
    private String _lastName;
    private String _userAddress;
    private String _userTown;
    private String _userZipCode;
    private String _userBirthDate;
    private String _userSite;
    /**
     * Base64 PNG of the signature, kept on one line; an empty string means no signature.
     * readValuesFromPrefs and onValidateClick always assign a non-null value here, and
     * generateAttestation calls isEmpty on it.
     */
    private String _userSignature = "";
    private String _userBirthPlace;
    private String _userChoice = "";
    /**
     * Text of each ticked reason, or empty when unticked. Emptiness decides both the preview row
     * and whether the matching form checkbox is ticked.
     */
    private String _userChoice_1 = "";
    private String _userChoice_2 = "";
    private String _userChoice_3 = "";
    private String _userChoice_4 = "";
    private String _userChoice_5 = "";
    private String _userChoice_6 = "";
    private String _userChoice_7 = "";
    private String _userChoice_8 = "";
    private String _userChoice_9 = "";

    private String _userChoiceCheckboxName = "";
    /**
     * Element ids on the external form, paired by suffix with the _userChoice_N fields. readValues
     * sets them, and the injection script prefixes each with '#'.
     */
    private String _userChoiceCheckboxName_1 = "";
    private String _userChoiceCheckboxName_2 = "";
    private String _userChoiceCheckboxName_3 = "";
    private String _userChoiceCheckboxName_4 = "";
    private String _userChoiceCheckboxName_5 = "";
    private String _userChoiceCheckboxName_6 = "";
    private String _userChoiceCheckboxName_7 = "";
    private String _userChoiceCheckboxName_8 = "";
    private String _userChoiceCheckboxName_9 = "";

    /**
     * Exit date as dd/MM/yyyy and time as HH'h'mm, e.g. 14h05. The form script converts both
     * before injecting them.
     */
    private String _userDateSortie;
    private String _userHeureSortie;

    /**
     * True when at least one reason is ticked; only meaningful once readValues has finished.
     */
    private boolean _userHasChoice = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Drawing surface in the signature panel; onClearClick wipes it and onValidateClick reads its
     * bitmap.
     */
    DrawingView vSignature;
    private Paint mPaint;

    /**
     * Holds the off-screen print WebView from the start of loading until onPageFinished, which
     * resets it to null.
     */
    private WebView mWebView;

    /**
     * Set once the TextWatchers are attached, so repeated onResume calls do not stack duplicate
     * listeners on the same views.
     */
    private boolean mValueChangeActionSet = false;

    /**
     * Sets up what needs code: the signature pen, the birth date picker, analytics and ads. It
     * then starts the version check and the changelog banner. Field values are filled later, in
     * onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        /* affiche number version */
        TextView ui_version = this.findViewById(R.id.ui_version);
        ui_version.setText("v 4.2.2");

        vSignature = findViewById(R.id.view);
        // init paint
        mPaint = new Paint();
        // Round-capped, anti-aliased 5px black stroke handed to the signature view.
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5f);
        vSignature.setPaint(mPaint);

        TextView dateBirth = findViewById(R.id.ui_date_birth);


        dateBirth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker always opens on today's date, not on the date already in the field.
                Calendar mcurrentDate = Calendar.getInstance();
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mYear = mcurrentDate.get(Calendar.YEAR);

                DatePickerDialog mDatePicker = new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear,
                                          int selectedmonth, int selectedday) {
                        // DatePicker months are zero-based, hence the +1. The text is not
                        // zero-padded, so day 5 of month 3 gives 5/3/yyyy. Setting the text fires
                        // this field's TextWatcher, which persists the new value.
                        dateBirth.setText(selectedday+"/"+ (selectedmonth + 1)+"/"+selectedyear);
                    }
                }, mYear, mMonth, mDay);
                mDatePicker.show();
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialization is asynchronous; the callback only logs, and the banner below is
        // requested without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("MainActivity", "ads initialized");
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // Runs on every onCreate, including when the activity is recreated, because nothing
        // records that a check already ran.
        ping();

        manageChangelog();
    }

    /**
     * Shows the news panel once per version string. The stored lastversion is compared with the
     * current value and then overwritten, so the panel appears whenever they differ, including on
     * first install when the stored value is empty, and stays hidden afterwards.
     */
    private void manageChangelog() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        String currentVersion=preferences.getString("lastversion", "");
        String newVersion="4.2.2";
        if (!currentVersion.equals(newVersion)) {
            this.findViewById(R.id.ui_news).setVisibility(View.VISIBLE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("lastversion", newVersion);
            edit.apply();
        }
    }

    /**
     * Order matters here. On the first resume, preferences are pushed into the fields before any
     * watcher exists, so that load writes nothing back. On later resumes the watchers are already
     * attached, so each setFieldText rewrites its own preference and rebuilds the preview.
     */
    @Override
    protected void onResume() {
        super.onResume();
        readValuesFromPrefs();
        updatePreview();
        setOnValueChangeAction();

        showOpenButton();
    }

    /**
     * _dateGeneration is written by the bridge success callback. Until one PDF has been made, the
     * open button keeps the visibility set in the layout.
     */
    private void showOpenButton() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        String last_attestation_date=preferences.getString("_dateGeneration", "");
        if (last_attestation_date.isEmpty()) {
            return;
        }
        ((Button)this.findViewById(R.id.ui_btn_openlast)).setText("OUVRIR ATTESTATION (" + last_attestation_date + ")");
        this.findViewById(R.id.ui_btn_openlast).setVisibility(View.VISIBLE);
    }

    /**
     * Uses the URL that ping stored when the server reported a newer version. Does nothing if no
     * check has ever returned an update.
     */
    public void onDownloadClick(View v) {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        final String downloadUrl = preferences.getString("downloadurl", null);
        if (downloadUrl == null) {
            return;
        }

        gotoDownloadPage(downloadUrl);
    }

    /**
     * Asks the server whether an update exists, appending the current version as an extra path
     * segment after Config.PINGURL. Network and HTTP failures are only logged.
     */
    private void ping() {
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder builder = HttpUrl.parse(Config.PINGURL).newBuilder();
        builder.addEncodedPathSegment("4.2.2");
        String url = builder.build().toString();

        Log.d("MainActivity", "ping url: " + url);

        // GET
        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue runs these callbacks on an OkHttp background thread, which is why all UI work
        // below is posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("MainActivity", "ping onFailure");
                Log.d("MainActivity", "ping error: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d("MainActivity", "ping onResponse: " + response.code());
                if (response.isSuccessful()) {
                    try {
                        // requireNonNull throws instead of yielding a null string when there is no
                        // body. A body that is not JSON, or that lacks hasnewversion or url, ends
                        // in the JSONException branch and is only logged.
                        String responseStr = Objects.requireNonNull(response.body()).string();
                        Log.d("MainActivity", "ping say:" + responseStr);
                        JSONObject jsonObj = new JSONObject(responseStr);
                        boolean hasnewversion = jsonObj.getBoolean("hasnewversion");
                        Log.d("MainActivity", "ping : hasNewVersion=" + hasnewversion);
                        if (!hasnewversion) {
                            return;
                        }
                        final String url = jsonObj.getString("url");
                        Log.d("MainActivity", "ping url=" + url);
                        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

                        SharedPreferences.Editor edit = preferences.edit();
                        // Persisted so onDownloadClick can still use it after this dialog is
                        // dismissed.
                        edit.putString("downloadurl", url);
                        edit.apply();

                        // Views and dialogs must be touched on the main thread; this handler moves
                        // from the network thread to it.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                Log.d("UI thread", "I am the UI thread");
                                findViewById(R.id.ui_btn_download).setVisibility(View.VISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage("Une mise à jour est disponible.")
                                        .setTitle("Nouvelle version");
                                builder.setPositiveButton("mettre à jour", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        gotoDownloadPage(url);
                                    }
                                });

                                // Cancel has no action; the download button made visible above
                                // stays as the way to update later.
                                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    } catch (JSONException e) {
                        Log.d("MainActivity", "ping error: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // Unsuccessful responses are closed without being read, and no retry is
                    // scheduled.
                    response.close();
                }
            }
        });
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW, normally a browser.
     * FLAG_ACTIVITY_NEW_TASK lets that app start in its own task.
     */
    private void gotoDownloadPage(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Shown after readValuesFromPrefs drops the single-name and three-part address keys. OK moves
     * focus to the first-name field so the user can re-enter these values.
     */
    private void alertFieldChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Le format actuel de l'attestation nécessite une resaisie de vos prénom, nom et adresse !")
                .setTitle("ATTENTION");
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                findViewById(R.id.ui_firstName).requestFocus();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Restores every persisted field into both the widget and the matching member, each defaulting
     * to an empty string.
     */
    private void readValuesFromPrefs() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        // A non-empty _userName means the preferences still use the single-name and three-part
        // address keys. Those keys are removed here, so the alert appears only once.
        String userName=preferences.getString("_userName", "");
        if (!userName.isEmpty()) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove("_userName");
            edit.remove("_userAddress1");
            edit.remove("_userAddress2");
            edit.remove("_userAddress3");
            edit.apply();
            alertFieldChanges();
        }


        _firstName = preferences.getString("_firstName", "");
        setFieldText(R.id.ui_firstName, _firstName);

        _lastName = preferences.getString("_lastName", "");
        setFieldText(R.id.ui_lastName, _lastName);

        _userBirthDate = preferences.getString("_userBirthDate", "");
        setFieldText(R.id.ui_date_birth, _userBirthDate);

        _userBirthPlace = preferences.getString("_userBirthPlace", "");
        setFieldText(R.id.ui_place_birth, _userBirthPlace);

        _userAddress = preferences.getString("_userAddress", "");
        setFieldText(R.id.ui_address, _userAddress);

        _userTown = preferences.getString("_userTown", "");
        setFieldText(R.id.ui_town, _userTown);

        _userZipCode = preferences.getString("_userZipCode", "");
        setFieldText(R.id.ui_zipcode, _userZipCode);

        _userSite = preferences.getString("_userSite", "");
        setFieldText(R.id.ui_place, _userSite);

        _userSignature = preferences.getString("_userSignature", "");
        Bitmap bmpImg = null;
        // An empty string means no signature; passing null to setImageBitmap then clears any image
        // shown earlier.
        if (!_userSignature.equalsIgnoreCase("")) {
            bmpImg = base64StringToBitmap(_userSignature);
        }
        ((ImageView)findViewById(R.id.ui_signature)).setImageBitmap(bmpImg);

        // Exit date and time are not restored from preferences. They are reset to the current
        // moment on every resume; for example 14:05 becomes 14h05.
        _userDateSortie = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        setFieldText(R.id.ui_date_effet, _userDateSortie);
        _userHeureSortie = new SimpleDateFormat("HH'h'mm", Locale.getDefault()).format(new Date());
        setFieldText(R.id.ui_heure_effet, _userHeureSortie);
    }

    /**
     * Attaches one TextWatcher per field, mapping each view id to the preference key that
     * readValuesFromPrefs reads. The guard flag makes this a one-time step for the life of the
     * activity.
     */
    private void setOnValueChangeAction() {
        if (mValueChangeActionSet) {
            return;
        }
        mValueChangeActionSet = true;
        setOnValueChangeAction(R.id.ui_firstName, "_firstName");
        setOnValueChangeAction(R.id.ui_lastName, "_lastName");
        setOnValueChangeAction(R.id.ui_date_birth, "_userBirthDate");
        setOnValueChangeAction(R.id.ui_place_birth, "_userBirthPlace");
        setOnValueChangeAction(R.id.ui_address, "_userAddress");
        setOnValueChangeAction(R.id.ui_town, "_userTown");
        setOnValueChangeAction(R.id.ui_zipcode, "_userZipCode");
        setOnValueChangeAction(R.id.ui_place, "_userSite");

        setOnValueChangeAction(R.id.ui_date_effet, "_userDateSortie");
        setOnValueChangeAction(R.id.ui_heure_effet, "_userHeureSortie");
    }

    /**
     * afterTextChanged stores the field's whole current text under the key and rebuilds the
     * preview. Every keystroke therefore queues an asynchronous preference write through apply and
     * regenerates the full HTML.
     */
    private void setOnValueChangeAction(int fieldId, final String name) {
        EditText txtField = findViewById(fieldId);
        txtField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(name, s.toString());
                edit.apply();

                updatePreview();
            }
        });
    }

    /**
     * The id must refer to an EditText, because the found view is used as one.
     */
    private String getFieldText(int fieldId) {
        EditText txtField = findViewById(fieldId);
        return txtField.getText().toString();
    }

    private void setFieldText(int fieldId, String text) {
        EditText txtField = findViewById(fieldId);
        txtField.setText(text);
    }

    /**
     * Returns the checkbox's string resource when it is ticked, otherwise an empty string. Its
     * write to _userHasChoice reflects only this one checkbox, which is why readValues recomputes
     * the flag from all nine at the end.
     */
    private String getCheckboxTextIfChecked(int checkboxId, int textId) {
        CheckBox vCheckBox=findViewById(checkboxId);
        String s="";
        if (vCheckBox.isChecked()) {
            s=getResources().getString(textId);
        }
        _userHasChoice=!s.isEmpty();
        return s;
    }

    /**
     * Copies every widget into the members. generateAttestation, onGenerateContinue and
     * onPrintClick call it first, and the injection script later reads the members it leaves
     * behind.
     */
    private void readValues() {
        _firstName = getFieldText(R.id.ui_firstName);
        _lastName = getFieldText(R.id.ui_lastName);
        _userBirthDate = getFieldText(R.id.ui_date_birth);
        _userBirthPlace = getFieldText(R.id.ui_place_birth);
        _userAddress = getFieldText(R.id.ui_address);
        _userTown = getFieldText(R.id.ui_town);
        _userZipCode = getFieldText(R.id.ui_zipcode);
        _userSite = getFieldText(R.id.ui_place);

        _userDateSortie = getFieldText(R.id.ui_date_effet);
        _userHeureSortie = getFieldText(R.id.ui_heure_effet);

        _userHasChoice=false;
        _userChoice_1= getCheckboxTextIfChecked(R.id.ui_choice_1, R.string.choice_1);
        // Checkbox id expected on the external form page, paired with the reason that has the same
        // suffix.
        _userChoiceCheckboxName_1="checkbox-travail";
        _userChoice_2= getCheckboxTextIfChecked(R.id.ui_choice_2, R.string.choice_2);
        _userChoiceCheckboxName_2="checkbox-achats_culturel_cultuel";
        _userChoice_3= getCheckboxTextIfChecked(R.id.ui_choice_3, R.string.choice_3);
        _userChoiceCheckboxName_3="checkbox-sante";
        _userChoice_4= getCheckboxTextIfChecked(R.id.ui_choice_4, R.string.choice_4);
        _userChoiceCheckboxName_4="checkbox-famille";
        _userChoice_5= getCheckboxTextIfChecked(R.id.ui_choice_5, R.string.choice_5);
        _userChoiceCheckboxName_5="checkbox-handicap";
        _userChoice_6= getCheckboxTextIfChecked(R.id.ui_choice_6, R.string.choice_6);
        _userChoiceCheckboxName_6="checkbox-sport_animaux";
        _userChoice_7= getCheckboxTextIfChecked(R.id.ui_choice_7, R.string.choice_7);
        _userChoiceCheckboxName_7="checkbox-convocation";
        _userChoice_8= getCheckboxTextIfChecked(R.id.ui_choice_8, R.string.choice_8);
        _userChoiceCheckboxName_8="checkbox-missions";
        _userChoice_9= getCheckboxTextIfChecked(R.id.ui_choice_9, R.string.choice_9);
        _userChoiceCheckboxName_9="checkbox-enfants";

        // Recomputed over all nine, because each getCheckboxTextIfChecked call overwrote the flag
        // with its own state only. For example, with reason 2 ticked and reason 9 unticked, the
        // flag would otherwise end as false.
        _userHasChoice=!_userChoice_1.isEmpty()||!_userChoice_2.isEmpty()||!_userChoice_3.isEmpty()||!_userChoice_4.isEmpty()||!_userChoice_5.isEmpty()||!_userChoice_6.isEmpty()||!_userChoice_7.isEmpty()||!_userChoice_8.isEmpty()||!_userChoice_9.isEmpty();
    }

    /**
     * Falls back to valueDefault for null or empty input; used to print dotted placeholders in the
     * attestation.
     */
    private String getString(String value, String valueDefault) {
        return (value==null || value.isEmpty())?valueDefault:value;
    }
    /**
     * Reorders day/month/year into year-month-day for the form's date field. Segments are copied
     * as typed, so an unpadded picker value like 5/3/yyyy becomes yyyy-3-5. Fewer than three parts
     * give an empty string, and parts beyond the third are ignored.
     */
    private String getDate(String dateStr) {
        // 29/10/2020 -> 2020-10-29
        if (dateStr==null || dateStr.isEmpty()) {
            return "";
        }
        String[] s=dateStr.split("/");
        if (s.length<3) {
            return "";
        }
        return s[2]+"-"+s[1]+"-"+s[0];
    }

    /**
     * Joins two values with one space, e.g. first and last name. With the first value empty the
     * result is just the second. With the second empty it is the first followed by a space. With
     * both empty it is valueDefault.
     */
    private String getString(String value, String value2, String valueDefault) {
        if (value==null || value.isEmpty()) {
            value="";
        }
        if (value2==null || value2.isEmpty()) {
            value2="";
        }
        String s=((value.isEmpty())?"":" ")+value2;
        s=value+s;
        return (s.isEmpty())?valueDefault:s;
    }


    /**
     * Decodes the watermark drawable and re-encodes it as a base64 PNG on every call, which means
     * on every preview refresh. PNG is lossless, so the quality argument has no effect.
     */
    private String genFiligrane() {
        Resources resources = this.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.filigrane);
        return bitmapToBase64String(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Builds the whole attestation page as one HTML string from freshly read widget values. The
     * preview passes true to add the watermark as the body background; printing passes false.
     */
    private String generateAttestation(boolean addFiligrane) {
        readValues();

        String html_content = "<html><head>    <title></title>    <meta charset=\"utf-8\" />    <style type=\"text/css\">        body {            margin-left: 50px;            min-width: 800px;        }        .section-1 {            margin-left: 30px;            margin-right: 30px;            margin-top: 30px;        }        .section-2 {            margin-top: 50px;            margin-left: 50px;            margin-right: 50px;            font-size: larger;        }        .section-2 div {            margin: 5px;        }        .section-3 {            margin-top: 30px;            margin-left: 30px;            margin-right: 30px;        }        .section-4 {            margin-top: 30px;            margin-left: 30px;            margin-right: 30px;        }        .header {            margin-top: 15px;            font-size: x-large;        }        .choices {            margin-left: 30px;            margin-right: 30px;            list-style: none;        }        .choices li {            margin-top: 10px;        }        .footer {            margin-right: 50px;            clear: both;            float: right;        }        .first {            margin-top: 20px;        }         .notes {            clear: both;          }    </style></head>";
        // The watermark is inlined as a data URI, so the page needs no base URL to show it.
        html_content +=addFiligrane?"<body background=\"data:image/png;base64,"+genFiligrane()+"\">":"<body>";
        // The name row uses the two-value getString, so a missing first or last name still prints
        // the other. Zip code and town fall back to empty text rather than dots.
        html_content +="    <header class=\"header\">        <b>            <center>                ATTESTATION DE DÉPLACEMENT DÉROGATOIRE            </center>        </b>    </header>    <div class=\"section-1\">         En application du décret n°2020-1310 du 29 octobre 2020 prescrivant les mesures générales nécessaires pour faire face à l'épidémie de Covid19 dans le cadre de l'état d'urgence sanitaire    </div>    <div class=\"section-2\">        <div>Je sousigné(e)</div>        <table>            <tr>                <td>                    <div>Mme / M. :</div>                </td>                <td>"+getString(_firstName, _lastName, "...........................")+"</td>            </tr>            <tr>                <td>                    <div>Né(e) le :</div>                </td>                <td>"+getString(_userBirthDate, "...........................")+"</td>            </tr>            <tr>                <td>                    <div>A :</div>                </td>                <td>"+getString(_userBirthPlace, "...........................")+"</td>            </tr>            <tr>                <td>                    <div>Demeurant :</div>                </td>                <td>"+getString(_userAddress, "...........................")+"</td>            </tr>            <tr>                <td>                    &nbsp;                </td>                <td>"+ getString(_userZipCode,"") + " " +  getString(_userTown,"") + "</td>            </tr>        </table>    </div>    <div class=\"section-3\">        certifie que mon déplacement est lié au motif suivant (cocher la case) autorisé par le décret n°2020-1310 du 29 octobre 2020 prescrivant les mesures générales nécessaires pour faire face à l'épidémie de Covid19 dans le cadre de l'état d'urgence sanitaire (1) :    </div>    <div class=\"section-4\">        <table>";
        // motif
        html_content+=_userChoice_1.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_1 + ".                    <br />&nbsp;                </td>";
        // Each ticked reason adds one row with an [X] mark and its text, and unticked reasons add
        // nothing, so the list shows only the selected reasons in their fixed order 1 to 9.
        html_content+=_userChoice_2.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_2 + ".                    <br />&nbsp;                </td>";
        html_content+=_userChoice_3.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_3 + ".                    <br />&nbsp;                </td>";
        html_content+=_userChoice_4.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_4 + ".                    <br />&nbsp;                </td>";
        html_content+=_userChoice_5.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_5 + ".                    <br />&nbsp;                </td>";
        html_content+=_userChoice_6.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_6 + ".                    <br />&nbsp;                </td>";
        html_content+=_userChoice_7.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_7 + ".                    <br />&nbsp;                </td>";
        html_content+=_userChoice_8.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_8 + ".                    <br />&nbsp;                </td>";
        html_content+=_userChoice_9.isEmpty()?"":"            <tr>                <td style=\"vertical-align: top; width: 30px;\">[X]</td>                <td>" + _userChoice_9 + ".                    <br />&nbsp;                </td>";
        // The footer prints place, date and time, with placeholder text for any that are empty.
        // Without a signature, six line breaks keep room for a handwritten one; otherwise the
        // stored PNG is embedded as a 250px-wide data URI.
        html_content += "            </tr>        </table>    </div>    <div class=\"footer first\">        Fait à "+getString(_userSite, "...........")+", le "+getString(_userDateSortie, "../../2020")+" à "+getString(_userHeureSortie, "--h--")+"    </div>    <div class=\"footer\">        "+((_userSignature.isEmpty())?"<br/><br/><br/><br/><br/><br/>":(" <img width=\"250px\" id=\"img\" src=\"data:image/png;base64,"+_userSignature+"\">"))+"    </div>";
        html_content+="<div class=\"notes\"><small>(1) Les personnes souhaitant bénéficier de l'une de ces exceptions doivent se munir s’il y a " +
                "lieu, lors de leurs\n" +
                "déplacements hors de leur domicile, d'un document leur permettant de justifier que le déplacement considéré entre\n" +
                "dans le champ de l'une de ces exceptions.<br/>" +
                "(2) A utiliser par les travailleurs non-salariés, lorsqu’ils ne peuvent disposer d’un justificatif de déplacement établi par leur\n" +
                "employeur.<br/>" +
                "(3) Y compris les acquisitions à titre gratuit (distribution de denrées alimentaires…) et les déplacements liés à la\n" +
                "perception de prestations sociales et au retrait d’espèces. </small></div></body></html>";

        return html_content;
    }

    /**
     * Regenerates the local HTML and loads it into the visible WebView. Wide viewport plus
     * overview mode scale the body, which is at least 800px wide, to fit the screen. A null base
     * URL is enough because every image is inlined.
     */
    private void updatePreview() {
        WebView web = this.findViewById(R.id.ui_web);

        WebSettings settings = web.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        String data = generateAttestation(true);
        web.loadDataWithBaseURL(null, data,"text/HTML", "UTF-8", null);
    }

    /**
     * Replaces double quotes with single quotes so a value can sit inside the double-quoted
     * JavaScript string literals of the injection script without ending them early.
     */
    private String encode(String value) {
        return value.replace("\"", "'");
    }

    /**
     * Turns the preview WebView into a host for the external form. It enables JavaScript and DOM
     * storage, registers the bridge and routes page downloads to it. After each page load it
     * injects the values and clicks the generate button. Each call registers everything again and
     * reloads the page, replacing the preview until updatePreview next runs.
     */
    private void initWebViewForExternalPage(final WebView web) {
        WebSettings s = web.getSettings();
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The bridge is exposed to page scripts under the name Android. Both callbacks post to the
        // main looper before touching views or preferences.
        web.addJavascriptInterface(new JavaScriptInterface(this, new JavaScriptInterface.ICallback() {
            @Override
            public void success(final String generatedFile) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // called when attestation is generated
                        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

                        SharedPreferences.Editor edit = preferences.edit();
                        // generatedFile is the path of the saved PDF. Storing it together with the
                        // current exit date and time lets showOpenButton and
                        // onOpenAttestationClick reopen it after a restart.
                        edit.putString("_lastAttestation", generatedFile);
                        edit.putString("_dateGeneration", _userDateSortie+" "+_userHeureSortie);
                        edit.apply();

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Vous pouvez l'ouvrir maintenant et à chaque démarrage de l'application en utilisant le lien\n\n" +
                                "OUVRIR ATTESTATION\n\n" +
                                "situé en haut de l'application !\n\n")
                                .setTitle("Votre attestation est prête");
                        builder.setPositiveButton("ouvrir", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Every way out of this dialog (open, later, back key or outside
                                // tap) hides the progress panel that onGenerateContinue showed.
                                findViewById(R.id.ui_panel_progress).setVisibility(View.GONE);
                                openAttestation(generatedFile);
                            }
                        });

                        builder.setNegativeButton("plus tard", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                findViewById(R.id.ui_panel_progress).setVisibility(View.GONE);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                findViewById(R.id.ui_panel_progress).setVisibility(View.GONE);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // Scrolls to the top so the open button, shown just below, is in view.
                        focusOnTop();

                        // display open button
                        ((Button)findViewById(R.id.ui_btn_openlast)).setText("OUVRIR ATTESTATION (" + _userDateSortie + " " + _userHeureSortie + ")");
                        findViewById(R.id.ui_btn_openlast).setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void failure() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        findViewById(R.id.ui_panel_progress).setVisibility(View.GONE);
                    }
                });
            }
        }), "Android");
        s.setPluginState(WebSettings.PluginState.ON);
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(TAG, "download:" + url);
                // The download URL is passed to JavaScriptInterface.getBase64StringFromBlobUrl,
                // and the returned string is loaded into the same WebView, so the download is
                // handled by the page and the bridge.
                web.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url));
            }
        });
        // Both overrides only log and keep the default behaviour.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.d(TAG, "onCreateWindow");
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert (WebView view, String url, String message, JsResult result) {
                Log.d(TAG,"onJsAlert="+message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                // Runs after every finished load of the form page. The injected script waits 500
                // ms and then fills the identity fields. It ticks one form checkbox per non-empty
                // reason, sets the date converted by getDate and the time converted from 14h05 to
                // 14:05, and clicks the generate button.
                Log.d(TAG,"page loaded "+url);

                // fill in the form fields and checkboxes
                String script = "javascript:setTimeout(function() {" +
                        "  document.querySelector('#field-firstname').value=\"" + encode(_firstName) + "\"; " +
                        "document.querySelector('#field-lastname').value=\"" + encode(_lastName) + "\"; " +
                        "document.querySelector('#field-birthday').value=\"" + encode(_userBirthDate) + "\"; " +
                        "document.querySelector('#field-placeofbirth').value=\"" + encode(_userBirthPlace) + "\"; " +
                        "document.querySelector('#field-address').value=\"" + encode(_userAddress) + "\"; " +
                        "document.querySelector('#field-city').value=\"" + encode(_userTown) + "\"; " +
                        "document.querySelector('#field-zipcode').value=\"" + encode(_userZipCode) + "\";" +
                        (_userChoice_1.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_1 + "').checked = true;") +
                        (_userChoice_2.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_2 + "').checked = true;") +
                        (_userChoice_3.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_3 + "').checked = true;") +
                        (_userChoice_4.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_4 + "').checked = true;") +
                        (_userChoice_5.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_5 + "').checked = true;") +
                        (_userChoice_6.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_6 + "').checked = true;") +
                        (_userChoice_7.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_7 + "').checked = true;") +
                        (_userChoice_8.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_8 + "').checked = true;") +
                        (_userChoice_9.isEmpty()?"":" document.querySelector('#" + _userChoiceCheckboxName_9 + "').checked = true;") +
                        " document.querySelector('#field-datesortie').value=\"" + encode(getDate(_userDateSortie)) + "\"; " +
                        "document.querySelector('#field-heuresortie').value=\"" + encode(_userHeureSortie.replace('h',':')) + "\"; " +
                        // submit
                        "document.querySelector('#generate-btn').click();" +
                        "}, 500)";
                // A javascript: URL runs the script inside the current page instead of navigating
                // away.
                view.loadUrl(script);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view,
                                                    ClientCertRequest request) {
                Log.d(TAG,"onReceivedClientCertRequest");
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                Log.d(TAG,"onReceivedError");
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d(TAG,"onLoadResource="+url);
                super.onLoadResource(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request) {
                // Only logs; returning the default response leaves every request untouched.
                Log.d(TAG,"shouldInterceptRequest="+request.getUrl());

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from following any link or redirect that the
                // page triggers itself.
                Log.d(TAG,"shouldOverrideUrlLoading:"+url);
                return true;
            }
        });

        // rand.nextInt(9000)+1000 gives a four-digit path suffix from 1000 to 9999 on each load of
        // the external form.
        Random rand = new Random();
        web.loadUrl("https://media.interieur.gouv.fr/deplacement-covid-19/"+(rand.nextInt(9000)+1000));
    }

    /**
     * Posting defers the scroll until the ScrollView has laid out its children. getTop is the
     * field's offset within its direct parent.
     */
    private final void focusOnField(final int fieldId) {
        final ScrollView scrollview = findViewById(R.id.ui_scrollview);
        final View field = findViewById(fieldId);
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.scrollTo(0, field.getTop());
            }
        });
    }

    /**
     * Shared failure path for validation. It removes the progress panel and shows the error
     * overlay and a dialog. OK hides the overlay and scrolls to the failing field; the back key or
     * an outside tap only hides the overlay.
     */
    private void ErrorAndFocus(String errStr, final int fieldId) {

        findViewById(R.id.ui_panel_progress).setVisibility(View.GONE);
        findViewById(R.id.ui_panel_error2).setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errStr)
                .setTitle("Génération impossible");
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                findViewById(R.id.ui_panel_error2).setVisibility(View.GONE);
                try {
                    focusOnField(fieldId);
                } catch(Exception ignore){ }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                findViewById(R.id.ui_panel_error2).setVisibility(View.GONE);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An empty string counts as missing. In that case it raises the error dialog and returns
     * false, so the caller stops at the first failing field.
     */
    private boolean checkField(String value, final int fieldId, String errStr) {
        if (value.isEmpty()) {
            ErrorAndFocus(errStr, fieldId);
            return false;
        }
        return true;
    }

    /**
     * Boolean variant, used for the rule that at least one reason must be ticked.
     */
    private boolean checkField(Boolean value, final int fieldId, String errStr) {
        if (!value) {
            ErrorAndFocus(errStr, fieldId);
            return false;
        }
        return true;
    }

    /**
     * Scrolls to the reasons heading (R.id.textView); used whenever no reason is ticked.
     */
    private final void focusOnMotif() {
        final ScrollView scrollview = findViewById(R.id.ui_scrollview);
        final TextView motif = findViewById(R.id.textView);
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.scrollTo(0, motif.getTop());
            }
        });
    }

    private final void focusOnTop() {
        final ScrollView scrollview = findViewById(R.id.ui_scrollview);
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.scrollTo(0, 0);
            }
        });
    }

    /**
     * Click handler that only scrolls to the reasons list and does not hide any panel itself.
     */
    public void onCloseErrorClick(View v) {
        focusOnMotif();
    }

    /**
     * Reopens the PDF path saved by the last successful generation; does nothing before the first
     * one.
     */
    public void onOpenAttestationClick(View v) {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        String lastAttestation=preferences.getString("_lastAttestation", "");
        if (lastAttestation.isEmpty()) {
            return;
        }

        openAttestation(lastAttestation);
    }

    /**
     * Wraps the file in a FileProvider content URI whose authority is the package name plus
     * .provider, which must match the provider declared for the app. It grants the viewer read
     * access to that URI. getUriForFile throws IllegalArgumentException for a path outside the
     * provider's configured roots.
     */
    private void openAttestation(String lastAttestation) {
        File file = new File(lastAttestation);

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

        String extension = "pdf";
        // The MIME type is looked up for the extension pdf rather than taken from the file name,
        // so the file is always offered as a PDF.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setDataAndType(fileURI, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Without write permission this only triggers the system request. Generation then resumes from
     * onRequestPermissionsResult under request code 2.
     */
    public void onGenerateClick(View v) {
        if (isWriteStoragePermissionGranted()) {
            onGenerateContinue();
        }
    }

    /**
     * Shows the progress panel first, re-reads the widgets, then checks the fields in a fixed
     * order. The first failure hides the panel and shows its message. Only when every check passes
     * is the external form loaded.
     */
    private void onGenerateContinue() {
        findViewById(R.id.ui_panel_progress).setVisibility(View.VISIBLE);

        WebView web = this.findViewById(R.id.ui_web);
        readValues();
        if (!checkField(_firstName, R.id.ui_firstName, "Vous devez entrer votre prénom !")) {
            return;
        }
        if (!checkField(_lastName, R.id.ui_lastName, "Vous devez entrer votre nom !")) {
            return;
        }
        if (!checkField(_userBirthDate, R.id.ui_date_birth, "Vous devez entrer votre date de naissance !")) {
            return;
        }
        if (!checkField(_userBirthDate, R.id.ui_date_birth, "Vous devez entrer votre date de naissance !")) {
            return;
        }
        if (!checkField(_userBirthPlace, R.id.ui_place_birth, "Vous devez entrer votre lieu de naissance !")) {
            return;
        }
        if (!checkField(_userBirthPlace, R.id.ui_place_birth, "Vous devez entrer votre lieu de naissance !")) {
            return;
        }
        if (!checkField(_userAddress, R.id.ui_address, "Vous devez entrer votre adresse !")) {
            return;
        }
        if (!checkField(_userTown, R.id.ui_town, "Vous devez entrer votre ville de résidence !")) {
            return;
        }
        if (!checkField(_userZipCode, R.id.ui_zipcode, "Vous devez entrer votre code postal !")) {
            return;
        }
        // Uses the combined flag from readValues; the scroll target is the reasons heading rather
        // than a single checkbox.
        if (!checkField(_userHasChoice, R.id.textView, "Vous devez choisir un ou plusieurs motifs de sortie !")) {
            return;
        }
        // Date and time are prefilled on every resume, so these checks fail only if the user
        // cleared the fields.
        if (!checkField(_userDateSortie, R.id.ui_date_effet, "Vous devez choisir la date de sortie !")) {
            return;
        }
        if (!checkField(_userHeureSortie, R.id.ui_heure_effet, "Vous devez choisir un horaire de sortie !")) {
            return;
        }

        initWebViewForExternalPage(web);
    }

    /**
     * Printing uses the local HTML without the watermark and requires only a reason. Identity
     * fields may be empty and then print as dotted placeholders.
     */
    public void onPrintClick(View v) {
        readValues();

        if (!_userHasChoice) {
            findViewById(R.id.ui_panel_error2).setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Vous devez choisir un ou plusieurs motifs avant de lancer l'impression !")
                    .setTitle("Impression impossible");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    findViewById(R.id.ui_panel_error2).setVisibility(View.GONE);
                    focusOnMotif();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    findViewById(R.id.ui_panel_error2).setVisibility(View.GONE);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // A fresh off-screen WebView renders the page. The print job is created only once its
        // content has loaded, from onPageFinished.
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                MainActivity.this.createWebPrintJob(view);
                mWebView = null;
            }
        });

        String data = generateAttestation(false);

        webView.loadDataWithBaseURL(null, data,"text/HTML", "UTF-8", null);
        // Keeps the WebView referenced until onPageFinished, which then clears the field.
        mWebView = webView;
    }

    /**
     * Sends the WebView's content to the system print service under the app name plus " Document".
     * Default attributes leave paper and printer choice to the system dialog.
     */
    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name) + " Document";

        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName),
                new PrintAttributes.Builder().build());
    }

    /*
     *
     *  SIGNATURE PART
     *
     *
     * */

    public void onChoiceClick(View v) {
        // Each reason checkbox click rebuilds the preview, so ticked rows appear immediately.
        updatePreview();
    }

    public void onSignClick(View v) {
        // Shows the drawing panel over the form.
        findViewById(R.id.ui_signature_panel).setVisibility(View.VISIBLE);
    }

    public void onCancelClick(View v) {
        // INVISIBLE hides the panel but keeps its layout space; the drawing itself is left
        // untouched.
        findViewById(R.id.ui_signature_panel).setVisibility(View.INVISIBLE);
    }

    public void onClearClick(View v) {
        vSignature.clear();
    }

    /**
     * Closes the panel and copies the drawn bitmap into the signature image. It then stores the
     * bitmap as a base64 PNG in preferences and refreshes the preview. A null bitmap from
     * getSignature becomes an empty string, which removes the signature from later attestations.
     */
    public void onValidateClick(View v) {
        findViewById(R.id.ui_signature_panel).setVisibility(View.INVISIBLE);
        Bitmap image = vSignature.getSignature();
        ((ImageView)findViewById(R.id.ui_signature)).setImageBitmap(image);

        _userSignature = image==null?"":bitmapToBase64String(image, Bitmap.CompressFormat.PNG, 100);
        Log.d("signature", "signature is " + _userSignature.length());

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("_userSignature", _userSignature);
        edit.apply();

        updatePreview();
    }

    /**
     * NO_WRAP keeps the base64 text on one line, as the data URIs in the HTML and the single
     * preference string require.
     */
    public static String bitmapToBase64String(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, baos);
        byte[] byteArray = baos.toByteArray();

        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Inverse of bitmapToBase64String. decodeByteArray returns null when the bytes are not an
     * image, and readValuesFromPrefs then shows no signature. Base64.decode throws
     * IllegalArgumentException on malformed text.
     */
    public static Bitmap base64StringToBitmap(String base64String) {
        byte[] imageAsBytes = Base64.decode(base64String, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }


    /**
     * Uses request code 3, whose result only logs in onRequestPermissionsResult.
     */
    public  boolean isReadStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted1");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked1");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted1");
            return true;
        }
    }

    /**
     * Returns true at once when permission is granted or the API level is below 23. Otherwise it
     * starts the system request with code 2 and returns false, leaving the caller to wait for
     * onRequestPermissionsResult.
     */
    public  boolean isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Request codes must match those used in the two permission checks. A denied or interrupted
     * request, where grantResults is empty, leaves generation unstarted and shows no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                //resume tasks needing this permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onGenerateContinue();
                }
                break;

            case 3:
                Log.d(TAG, "External storage1");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

}
