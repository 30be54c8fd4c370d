/*
 * Writes a base64 PDF from the pay page to a new file in the app's cache, then hands it to a PDF
 * viewer through a FileProvider URI with read permission. Any failure along the way is only
 * logged, so the caller is not told.
 */
package com.mellalix.payment.kit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Opens a PDF that the pay page hands over as base64 (a challan or receipt). */
public class PdfModule {

    private PdfModule() {}

    public static void openBase64Pdf(Activity activity, String base64) {
        try {
            // For a data URL such as "data:application/pdf;base64,AAAA", only the part after the
            // first comma is kept; a bare base64 string passes through unchanged.
            String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
            File dir = new File(activity.getCacheDir(), "pdfs");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The millisecond timestamp gives each call its own file name.
            File file = new File(dir, "payment_" + System.currentTimeMillis() + ".pdf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(data, Base64.DEFAULT));
            }
            // The authority is the package name plus ".fileprovider"; the checkout test expects
            // com.calderen.mywifi.fileprovider.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("PdfModule", "Cannot open the PDF: " + e.getMessage());
        }
    }
}
