/*
 * Brings a PDF produced inside a WebView page back to the device. getBase64StringFromBlobUrl
 * builds a javascript: URL that fetches a blob URL, reads it as a data URL and passes it to
 * Android.getBase64FromBlobData, so this object must be registered on the WebView under the name
 * Android. getBase64FromBlobData then decodes the data, saves it as a file in the public Downloads
 * folder and reports the outcome through the ICallback given at construction.
 */
package fr.syvato.derogation;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JavaScriptInterface {

    public interface ICallback {
        void success(String generatedFile);
        void failure();
    }

    private ICallback callback;

    public JavaScriptInterface(Context context, ICallback callback) {
        this.callback = callback;
    }

    /* called by the page with the generated PDF as a data url */
    @JavascriptInterface
    public void getBase64FromBlobData(String dataUrl) {
        // When the page calls this method, it runs on the WebView's script thread rather than the
        // UI thread, and so do the callbacks.
        try {
            // Everything after the first comma is decoded, which drops the data: header; with no
            // comma, indexOf gives -1 and the whole string is decoded. Bad base64 throws here,
            // before any file is created, so a failure leaves nothing on disk.
            byte[] pdf = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            // The name has one-second resolution, so a second save within the same second reuses
            // the name and overwrites the earlier file.
            File file = new File(dir, "attestation-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date()) + ".pdf");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(pdf);
            } finally {
                out.close();
            }
            // This is reached only after the bytes were written and the stream was closed.
            callback.success(file.getAbsolutePath());
        } catch (IllegalArgumentException | IOException e) {
            Log.d(MainActivity.TAG, "pdf not saved: " + e.getMessage());
            callback.failure();
        }
    }

    /* script that reads the blob downloaded by the page and hands it back to getBase64FromBlobData */
    public static String getBase64StringFromBlobUrl(String url) {
        return "javascript:(function() {" +
                "var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + url + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function() {" +
                "  var reader = new FileReader();" +
                "  reader.onloadend = function() { Android.getBase64FromBlobData(reader.result); };" +
                "  reader.readAsDataURL(this.response);" +
                "};" +
                "xhr.send();" +
                "})()";
    }
}
