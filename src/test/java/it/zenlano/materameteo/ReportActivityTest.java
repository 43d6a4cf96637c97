/*
 * Exercises the report screen: a town and a condition are chosen in its two spinners, and a photo
 * can be picked from a small test gallery provider. Pressing send then ends in one of four ways.
 * It may show a validation toast, ask for confirmation, ask the user to sign in, or post the
 * report, which the tests read back from the server's list of received reports.
 * openWithTownAndCondition and pickPhoto build that state in order: the screen first, then the
 * photo.
 */
package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ReportActivityTest extends Hosted {

    /** The gallery: hands out one JPEG photo. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. pickPhoto must set the file
         * before the screen asks for it, since openFile reads this field on each call.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Every uri gets the same file, read-only. This override declares no checked
                // exception, so a missing file surfaces as an IllegalStateException.
                return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static ReportActivity openWithTownAndCondition(int town, int condition) throws Exception {
        // Opens the report screen through the drawer and selects spinner positions. Condition
        // position 0 is the entry that send rejects, as the first test shows.
        ReportActivity report = openFromDrawer(R.id.nav_report);
        ((Spinner) report.findViewById(R.id.spinnerCitta)).setSelection(town);
        ((Spinner) report.findViewById(R.id.spinnerPrevisione)).setSelection(condition);
        return report;
    }

    /** Picks the photo in the gallery that the gallery button opens. */
    private static void pickPhoto(ReportActivity report) throws Exception {
        // A small solid-blue bitmap saved as JPEG at quality 90 gives the gallery a real image
        // that decodes.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Gallery.photo = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(Gallery.photo)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        report.findViewById(R.id.buttonGallery).performClick();
        ShadowActivity.IntentForResult request;
        // Other activities may be started for result first, such as the permission request, so
        // entries are skipped until the chooser the gallery button starts. If no chooser comes,
        // request becomes null and the loop throws.
        do {
            request = shadowOf(report).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(request.intent.getAction()));
        // Delivers the pick as if the user had chosen the photo; settle() lets the screen finish
        // loading it.
        shadowOf(report).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/photo/1")));
        settle();
    }

    @Test
    public void reportWithoutPhotoIsConfirmedAndSent() throws Exception {
        ReportActivity report = openWithTownAndCondition(14, 0);
        // reading and writing the photos are asked for in the one request that goes out
        Intent permissions = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(permissions.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // Five conditions, so position 4 used below is the last one.
        assertEquals(5, ((Spinner) report.findViewById(R.id.spinnerPrevisione)).getAdapter().getCount());
        report.findViewById(R.id.buttonSend).performClick();
        assertEquals("Prima di pubblicare una segnalazione devi almeno impostare una città e il tempo attuale",
                ShadowToast.getTextOfLatestToast());
        // A failed check shows only the toast; no confirmation dialog is opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((Spinner) report.findViewById(R.id.spinnerPrevisione)).setSelection(4);
        report.findViewById(R.id.buttonSend).performClick();
        // With a condition chosen, send asks for confirmation first, and only the positive button
        // sends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        JSONObject sent = server.reports().get(0);
        // The condition is sent as "4", the chosen spinner position, and town position 14 is sent
        // as "matera". An empty mime marks a report without a photo.
        assertEquals("4", sent.getString("condizione"));
        assertEquals("matera", sent.getString("comune"));
        assertEquals("", sent.getString("mime"));
        assertEquals("Segnalazione inviata correttamente", ShadowToast.getTextOfLatestToast());
        follow(report);
    }

    @Test
    public void withoutTheIconsATownAloneIsNotSent() throws Exception {
        // With the server stopped the condition icons never arrive, so only a town can be chosen,
        // and send must still refuse.
        server.stop();
        ReportActivity report = launch(ReportActivity.class);
        ((Spinner) report.findViewById(R.id.spinnerCitta)).setSelection(14);
        report.findViewById(R.id.buttonSend).performClick();
        assertEquals("Prima di pubblicare una segnalazione devi almeno impostare una città e il tempo attuale",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoIsUploadedShownSavedAndSharedWithTheReport() throws Exception {
        // Signing in first lets the photo report go through instead of prompting for login, as the
        // last test shows.
        signIn("3001", "Marco", "Bianchi", "marco@example.com");
        ReportActivity report = openWithTownAndCondition(21, 1);
        pickPhoto(report);
        Bitmap shown = ((BitmapDrawable) ((ImageView) report.findViewById(R.id.imageReport)).getDrawable()).getBitmap();

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The downloads folder is created up front because the screen saves the processed photo
        // there as MateraMeteo.jpg, and the check below reads that file.
        downloads.mkdirs();
        // Unlike the report without a photo, no confirmation is clicked here, yet the report still
        // reaches the server.
        report.findViewById(R.id.buttonSend).performClick();
        settle();
        assertTrue(new File(downloads, "MateraMeteo.jpg").length() > 0);
        JSONObject sent = server.reports().get(0);
        assertEquals("policoro", sent.getString("comune"));
        assertEquals("jpeg", sent.getString("mime"));
        // the photo shown is the one that the server processed and holds with the report
        byte[] held = Base64.decode(sent.getString("image"), Base64.DEFAULT);
        assertTrue(shown.sameAs(BitmapFactory.decodeByteArray(held, 0, held.length)));
        // After sending, the photo is offered for sharing through a chooser that wraps a send
        // intent.
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void photoOfAUserNotSignedInAsksToSignIn() throws Exception {
        ReportActivity report = openWithTownAndCondition(14, 2);
        pickPhoto(report);
        // For a user who is not signed in, the prompt appears as soon as the photo is picked,
        // before send is pressed; its positive button leads to the login screen.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Per inviare una segnalazione devi effettuare il Login", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(LoginActivity.class, follow(report).getClass());
    }
}
