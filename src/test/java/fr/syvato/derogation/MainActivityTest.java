/*
 * Robolectric tests that drive MainActivity through its real views, dialogs and WebView shadow.
 * They check the results in the app's "MainActivity" shared preferences, in started intents and in
 * files under Downloads. start() builds and resumes a fresh activity into the activity field that
 * every helper reads, so it must run before them; a second call acts as a relaunch over the same
 * stored state. setUp points the update check at a closed port, or startWithServerSaying points it
 * at a MockWebServer, which tearDown shuts down. Since no real page runs, PDF generation is driven
 * by calling the WebView client, the download listener and the JavaScript bridge by hand.
 */
package fr.syvato.derogation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A minimal PDF body; tests compare saved and served bytes against it exactly.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        // no update server unless a test starts one
        Config.PINGURL = "http://localhost:1/ping";
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Pins external storage to the folder that holds Downloads, so the app and these tests
        // resolve the same Downloads directory. FileProvider's static cache is then emptied, so
        // its path roots are rebuilt from this test's storage instead of reused from an earlier
        // test.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that went through startWithServerSaying have a server.
        if (server != null) {
            server.shutdown();
        }
    }

    private ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, resume and visible, so the views and
        // the preview are ready on return.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    private SharedPreferences prefs() {
        // This is the same file as activity.getPreferences(MODE_PRIVATE), which is named after the
        // activity's class, so tests can read and seed what the activity stores.
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private WebView web() {
        return activity.findViewById(R.id.ui_web);
    }

    private String preview() {
        // Returns the HTML last pushed into the preview WebView through loadDataWithBaseURL.
        return shadowOf(web()).getLastLoadDataWithBaseURL().data;
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int button) {
        // Idling the main looper runs the click handler's posted work and the dialog dismissal
        // before the test asserts.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedIntent() {
        // Pops the next recorded activity start; it returns null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void fillProfile() {
        field(R.id.ui_firstName).setText("Jean");
        field(R.id.ui_lastName).setText("Dupont");
        // The date is day/month/year without padding, which is the shape the date picker writes.
        field(R.id.ui_date_birth).setText("7/5/1990");
        field(R.id.ui_place_birth).setText("Lyon");
        field(R.id.ui_address).setText("1 rue de la Paix");
        field(R.id.ui_town).setText("Paris");
        field(R.id.ui_zipcode).setText("75002");
        field(R.id.ui_place).setText("Paris");
    }

    private void tick(int id) {
        activity.findViewById(id).performClick();
    }

    private MainActivity startWithServerSaying(String body) throws Exception {
        server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(body));
        Config.PINGURL = server.url("/ping").toString();
        start();
        // The activity requests /ping/ followed by its version. takeRequest gives null after ten
        // seconds with no request, which makes getPath fail here.
        assertEquals("/ping/4.2.2", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The reply is handled off the main thread, so the main looper is idled for up to 20 × 100
        // ms = 2 s to let its result reach the UI.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /* fills the profile, ticks two motifs and asks for the PDF with the permission granted */
    private WebView generate() {
        start();
        fillProfile();
        tick(R.id.ui_choice_1);
        tick(R.id.ui_choice_3);
        // Granting the permission first keeps generation from stopping at the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onGenerateClick(null);
        return web();
    }

    /**
     * Feeds a data URL to the bridge object registered as Android, as the page script would, then
     * idles the looper so main-thread work posted by the callbacks runs.
     */
    private void handPdf(WebView web, String dataUrl) {
        ((JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).getBase64FromBlobData(dataUrl);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpensPdf(String path) throws Exception {
        Intent intent = startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The data must be a content URI from the app's FileProvider, not a file path, and reading
        // it through the resolver must give the saved bytes.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("fr.syvato.derogation.provider", intent.getData().getAuthority());
        assertEquals("application/pdf", intent.getType());
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()),
                app.getContentResolver().openInputStream(intent.getData()).readAllBytes());
    }

    @Test
    public void startShowsVersionAndNewsOnFirstStartOnly() {
        start();
        assertEquals("v 4.2.2", ((TextView) activity.findViewById(R.id.ui_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_news).getVisibility());
        // A second start builds a new activity over the same stored state, so the news panel shows
        // on the first launch only.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.ui_news).getVisibility());
    }

    @Test
    public void updateCheckKeepsUrlShowsButtonAndDialog() throws Exception {
        // The reply flags a new version: its URL is stored, the download button shows and the
        // dialog's positive button opens that URL.
        startWithServerSaying("{\"hasnewversion\":true,\"url\":\"https://example.org/app\"}");
        assertEquals("https://example.org/app", activity.getPreferences(Context.MODE_PRIVATE).getString("downloadurl", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_btn_download).getVisibility());
        assertEquals("Nouvelle version", title(dialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/app", intent.getDataString());
    }

    @Test
    public void updateCheckShowsNothingWithoutNewVersionOrWithBadJson() throws Exception {
        for (String body : new String[]{"{\"hasnewversion\":false,\"url\":\"https://example.org/app\"}", "<html>"}) {
            // Cleared on each round so that a dialog from the previous body can't satisfy the null
            // check.
            ShadowDialog.reset();
            startWithServerSaying(body);
            // Each round makes its own server, so this round's server is shut before the next one
            // replaces the field.
            server.shutdown();
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(View.GONE, activity.findViewById(R.id.ui_btn_download).getVisibility());
            // Neither a false flag nor a body that isn't JSON may store a URL.
            assertFalse(prefs().contains("downloadurl"));
        }
    }

    @Test
    public void downloadButtonOpensKeptUrlOnly() {
        start();
        activity.findViewById(R.id.ui_btn_download).performClick();
        // No URL is stored yet, so the click starts no activity.
        assertNull(startedIntent());
        // The URL is read at click time, so writing it after start is enough.
        prefs().edit().putString("downloadurl", "https://example.org/app").commit();
        activity.findViewById(R.id.ui_btn_download).performClick();
        assertEquals("https://example.org/app", startedIntent().getDataString());
    }

    @Test
    public void profileIsKeptAndLeavingStartsNow() {
        ActivityController<MainActivity> controller = start();
        // Two hours (7,200,000 ms) before now, in the same HH'h'mm form the field uses.
        String earlier = new SimpleDateFormat("HH'h'mm", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 7200000));
        field(R.id.ui_heure_effet).setText(earlier);
        // Resuming writes the current time back, so the older value must be gone.
        controller.pause().resume();
        assertNotEquals(earlier, field(R.id.ui_heure_effet).getText().toString());
        fillProfile();
        field(R.id.ui_date_effet).setText("01/01/2020");
        // Relaunch: the profile fields come back, but the typed 01/01/2020 is replaced by today's
        // date.
        start();
        assertEquals("Jean", field(R.id.ui_firstName).getText().toString());
        assertEquals("75002", field(R.id.ui_zipcode).getText().toString());
        assertEquals("Paris", field(R.id.ui_place).getText().toString());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()),
                field(R.id.ui_date_effet).getText().toString());
        assertFalse(field(R.id.ui_heure_effet).getText().toString().isEmpty());
    }

    @Test
    public void oldProfileIsRemovedAndTypedAgain() {
        // These keys are in the older layout; starting must delete them and show the ATTENTION
        // dialog.
        prefs().edit().putString("_userName", "Jean Dupont").putString("_userAddress1", "1 rue").commit();
        start();
        assertFalse(prefs().contains("_userName"));
        assertFalse(prefs().contains("_userAddress1"));
        assertEquals("ATTENTION", title(dialog()));
    }

    @Test
    public void birthDateComesFromDatePicker() {
        start();
        field(R.id.ui_date_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 4 is May and the field reads 7/5/1990, day first with no
        // padding.
        picker.updateDate(1990, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7/5/1990", field(R.id.ui_date_birth).getText().toString());
    }

    @Test
    public void previewFollowsFieldsAndMotifs() {
        ActivityController<MainActivity> controller = start();
        // Two pause/resume rounds must still leave the background image in the preview.
        controller.pause().resume().pause().resume();
        assertTrue(preview().contains("<body background=\"data:image/png;base64,"));
        int[] rebuilds = {0};
        // Counts the page-finished callbacks that reach this client. The explicit callback below
        // gives 1, and the field change after it must not add another.
        web().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                rebuilds[0]++;
            }
        });
        shadowOf(web()).performSuccessfulPageLoadClientCallbacks();
        // Typing in a field rebuilds the preview HTML right away.
        field(R.id.ui_lastName).setText("Dupont");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rebuilds[0]);
        assertTrue(preview().contains("Dupont"));
        assertFalse(preview().contains(app.getString(R.string.choice_3)));
        tick(R.id.ui_choice_3);
        // A ticked motif shows as an [X] cell before its label; the spaces between the cells must
        // match the template exactly.
        assertTrue(preview().contains("[X]</td>                <td>" + app.getString(R.string.choice_3)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureIsDrawnValidatedAndCleared() {
        start();
        activity.onSignClick(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_signature_panel).getVisibility());
        View pad = activity.findViewById(R.id.view);
        // Touch-down at x=10, moves at x=60, 110 and 160 (each 50 pixels apart, above the pad's
        // tolerance), lift at x=200. The stroke ends at x=160, the last accepted move, so it
        // covers (100,10).
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int x = 60; x <= 200; x += 50) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 10, 0));
        activity.onValidateClick(null);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ui_signature_panel).getVisibility());
        Bitmap signature = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ui_signature)).getDrawable()).getBitmap();
        // The black comes from the paint the activity gave the pad.
        assertEquals(Color.BLACK, signature.getPixel(100, 10));
        String kept = prefs().getString("_userSignature", "");
        assertFalse(kept.isEmpty());
        // The stored base64 is embedded unchanged as the preview's image.
        assertTrue(preview().contains("src=\"data:image/png;base64," + kept + "\""));

        activity.onSignClick(null);
        // Clearing then validating empties the image, stores an empty string and removes the <img>
        // from the preview.
        activity.onClearClick(null);
        activity.onValidateClick(null);
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ui_signature)).getDrawable()).getBitmap());
        assertEquals("", prefs().getString("_userSignature", null));
        assertFalse(preview().contains("<img"));

        activity.onSignClick(null);
        // Cancel hides the panel as well.
        activity.onCancelClick(null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ui_signature_panel).getVisibility());
    }

    @Test
    public void generateFillsFormAndSavesPdf() throws Exception {
        WebView web = generate();
        // The official form page loads first; filling starts only when its page-finished callback
        // is run by hand.
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith("https://media.interieur.gouv.fr/deplacement-covid-19/"));

        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.contains("#field-firstname').value=\"Jean\""));
        assertTrue(script.contains("#field-city').value=\"Paris\""));
        // Ticks map to the page's checkboxes, choice_1 to travail and choice_3 to sante; unticked
        // motifs get no line.
        assertTrue(script.contains("#checkbox-travail').checked = true"));
        assertTrue(script.contains("#checkbox-sante').checked = true"));
        assertFalse(script.contains("#checkbox-famille"));
        assertTrue(script.contains("#generate-btn').click()"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The exit date is sent as yyyy-MM-dd.
        assertTrue(script.contains("#field-datesortie').value=\"" + today + "\""));
        // A date not in dd/MM/yyyy form, here written with dashes, leaves the page's date field
        // empty.
        field(R.id.ui_date_effet).setText("01-11-2020");
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("#field-datesortie').value=\"\""));

        // A page download of a blob URL is answered with the script that reads the blob and calls
        // back into Android.getBase64FromBlobData.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://media.interieur.gouv.fr/1234", "", "", "application/pdf", 0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("'blob:https://media.interieur.gouv.fr/1234'"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("Android.getBase64FromBlobData("));

        handPdf(web, "data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.NO_WRAP));
        // The saved path and the generation date and time are kept for the open-last button.
        String path = prefs().getString("_lastAttestation", "");
        assertArrayEquals(PDF, Files.readAllBytes(new File(path).toPath()));
        String date = field(R.id.ui_date_effet).getText() + " " + field(R.id.ui_heure_effet).getText();
        assertEquals(date, prefs().getString("_dateGeneration", ""));
        assertEquals("Votre attestation est prête", title(dialog()));
        TextView open = activity.findViewById(R.id.ui_btn_openlast);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals("OUVRIR ATTESTATION (" + date + ")", open.getText().toString());

        // The dialog's positive button hides the progress panel and opens the saved PDF.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.ui_panel_progress).getVisibility());
        assertOpensPdf(path);
    }

    @Test
    public void generateStopsOnFirstEmptyFieldOrMissingMotif() {
        start();
        fillProfile();
        // With the town emptied, validation names the first empty field, shows the error panel and
        // loads nothing.
        field(R.id.ui_town).setText("");
        tick(R.id.ui_choice_1);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onGenerateClick(null);
        assertEquals("Génération impossible", title(dialog()));
        assertEquals("Vous devez entrer votre ville de résidence !", message(dialog()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_panel_error2).getVisibility());
        assertNull(shadowOf(web()).getLastLoadedUrl());

        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.ui_panel_error2).getVisibility());
        field(R.id.ui_town).setText("Paris");
        // A second tick unticks motif 1, leaving no motif, which is checked after the fields.
        tick(R.id.ui_choice_1);
        activity.onGenerateClick(null);
        assertEquals("Vous devez choisir un ou plusieurs motifs de sortie !", message(dialog()));
        assertNull(shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void generateAsksForStoragePermissionThenGoesOn() {
        start();
        fillProfile();
        tick(R.id.ui_choice_2);
        // With no permission yet, the activity asks for WRITE_EXTERNAL_STORAGE and waits.
        activity.onGenerateClick(null);
        assertNull(shadowOf(web()).getLastLoadedUrl());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Handing back a grant for the same request code carries generation on to the form page.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("https://media.interieur.gouv.fr/"));
    }

    @Test
    public void badPdfDataSavesNothingAndHidesProgress() {
        WebView web = generate();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_panel_progress).getVisibility());
        // A single base64 character can't be decoded, so the failure path runs: progress hides, no
        // path is stored and Downloads holds no file. listFiles gives null if the folder was never
        // made.
        handPdf(web, "data:application/pdf;base64,Q");
        assertEquals(View.GONE, activity.findViewById(R.id.ui_panel_progress).getVisibility());
        assertFalse(prefs().contains("_lastAttestation"));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertTrue(saved == null || saved.length == 0);
    }

    @Test
    public void lastAttestationOpensAfterRestart() throws Exception {
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "attestation.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), PDF);
        // Seeds what an earlier generation stores, then starts the activity as after a restart.
        prefs().edit().putString("_lastAttestation", pdf.getPath()).putString("_dateGeneration", "02/11/2020 10h15").commit();
        start();
        TextView open = activity.findViewById(R.id.ui_btn_openlast);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals("OUVRIR ATTESTATION (02/11/2020 10h15)", open.getText().toString());
        open.performClick();
        assertOpensPdf(pdf.getPath());
    }

    /**
     * Replaces PrintManager.print so that no print job starts; it records the requested job name
     * for the test and returns null.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read it without reaching the shadow instance.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = printJobName;
            return null;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RecordingPrintManager.class)
    public void printNeedsMotifAndSendsAttestationWithoutWatermark() {
        start();
        activity.onPrintClick(null);
        assertEquals("Impression impossible", title(dialog()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_panel_error2).getVisibility());
        // Without a motif, no print WebView is created at all.
        assertNull(ReflectionHelpers.getField(activity, "mWebView"));

        tick(R.id.ui_choice_4);
        activity.onPrintClick(null);
        WebView printed = ReflectionHelpers.getField(activity, "mWebView");
        String html = shadowOf(printed).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(app.getString(R.string.choice_4)));
        // The printed page leaves out the preview's background image.
        assertFalse(html.contains("background="));
        // Printing starts only once the print page has finished loading.
        shadowOf(printed).getWebViewClient().onPageFinished(printed, null);
        assertEquals(app.getString(R.string.app_name) + " Document", RecordingPrintManager.jobName);
    }

    @Test
    public void errorPanelButtonScrollsToMotifs() {
        start();
        activity.onCloseErrorClick(null);
        // The scroll is posted, so the looper must run before scrollY is read.
        shadowOf(Looper.getMainLooper()).idle();
        int motifs = activity.findViewById(R.id.textView).getTop();
        // A nonzero top ensures the scroll check can't pass on the default value of 0.
        assertTrue(motifs > 0);
        assertEquals(motifs, ((ScrollView) activity.findViewById(R.id.ui_scrollview)).getScrollY());
    }
}
