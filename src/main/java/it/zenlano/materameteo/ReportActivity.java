/*
 * Screen where a user picks a town and a weather icon, can attach a gallery or camera picture, and
 * publishes a weather report to the app's server. On creation it fills the town spinner from fixed
 * arrays and starts AsyncTaskGetIcons, whose result comes back through onCompleted to fill the
 * icon spinner. A chosen or captured picture is shrunk by encodeTobase64 and posted at once by
 * AsyncTaskUploadImage; the image the server sends back replaces bitmap and sets imageLoaded. The
 * send button then either saves that bitmap under Downloads and starts AsyncTaskReportSet with its
 * type, or, after confirmation, starts it with no image. Both spinners must be off their
 * placeholder entry before a picture or report is accepted, and a user_id of "0" stops picture
 * uploads with a login prompt.
 */
package it.zenlano.materameteo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ortiz.touchview.TouchImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity implements OnTaskCompleted {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Becomes true only in AsyncTaskUploadImage.onPostExecute, once the server's returned image is
     * decoded; the send button uses it to choose between saving and attaching the image or asking
     * to publish without one.
     */
    private boolean imageLoaded = false;
    /**
     * Holds the gallery bitmap while it is being encoded (encodeTobase64 recycles it), and
     * afterwards the image decoded from the server's reply, which the send button writes to
     * storage.
     */
    private Bitmap bitmap;
    /**
     * Set to "image/jpeg" before each upload; the send button strips the "image/" prefix, so the
     * report task receives "jpeg".
     */
    private String imgMime;
    private Button galleryView;
    private Button cameraView;
    private Button sendView;
    private Spinner spinnerPrevisione;
    private Spinner spinnerCitta;
    private TouchImageView imageView;
    private AdapterSpinnerCities adapterCities;
    private AdapterSpinnerIcons adapterIcons;
    /**
     * Request codes told apart in onActivityResult: 3 for the gallery chooser, 4
     * (CAMERA_REQUEST_CODE) for the camera.
     */
    private final static int IMAGE_REQUEST_CODE = 3;
    /**
     * Values of the current town and icon selections, taken from the adapters whenever a picture
     * comes back and again when the report is sent.
     */
    private String reportCitta;
    private String reportPrevisione;
    /**
     * Parallel arrays for the icon spinner, built by onCompleted with a placeholder at index 0 and
     * the server's icons from index 1 on.
     */
    String[] ids;
    String[] icons;
    String[] texts;
    /**
     * Matched in onRequestPermissionsResult; the separate request made in onCreate uses code 150
     * and gets no handling there.
     */
    private final static int STORAGE_PERMISSION_CODE = 123;
    /**
     * Read from default preferences in onCreate; user_id falls back to "0", the value that
     * triggers the login prompt, and token to an empty string, which is still sent as the
     * MateraMeteo-User-Token header.
     */
    String user_id;
    String token;
    SharedPreferences preferences;

    private static final int CAMERA_REQUEST_CODE = 4;
    /**
     * Absolute path of the file created for the camera to write into; the camera branch of
     * onActivityResult reads the photo from this path, not from the result intent.
     */
    String currentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        setTitle("Che tempo fa da te?");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = preferences.getString("token", "");
        user_id = preferences.getString("user_id", "0");
        Log.e("USER", user_id);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Logs one SELECT_CONTENT analytics event with content type "ReportActivity" each time the
        // activity is created.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ReportActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        imageView = findViewById(R.id.imageReport);
        galleryView = findViewById(R.id.buttonGallery);
        cameraView = findViewById(R.id.buttonCamera);
        sendView = findViewById(R.id.buttonSend);

        spinnerCitta = findViewById(R.id.spinnerCitta);
        spinnerPrevisione = findViewById(R.id.spinnerPrevisione);

        // Three parallel arrays of 32 entries each, kept in the same order: index 0 is the
        // placeholder with icon 0 and an empty id, which the click handlers count as no town
        // chosen, and indices 1 to 31 are the towns. Edit all three together.
        int[] iconsCitta = {0, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker,
                R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker,
                R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker,
                R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker,
                R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker,
                R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker, R.drawable.ic_menu_marker,
                R.drawable.ic_menu_marker};
        String[] idCittaL = {"", "accettura", "aliano", "bernalda", "calciano", "cirigliano", "colobraro", "craco", "ferrandina", "gorgoglione", "cirigliano",
                "grassano", "grottole", "irsina", "matera", "miglionico", "montalbano-jonico", "montescaglioso", "nova-siri", "oliveto-lucano",
                "pisticci", "policoro", "pomarico", "rotondella", "salandra", "san-giorgio-lucano", "san-mauro-forte", "scanzano-jonico", "stigliano",
                "tricarico", "tursi", "valsinni"};
        String[] cittaL = {"Seleziona un comune", "Accettura", "Aliano", "Bernalda", "Calciano", "Cirigliano", "Colobraro", "Craco", "Ferrandina", "Gorgoglione", "Cirigliano",
                "Grassano", "Grottole", "Irsina", "Matera", "Miglionico", "Montalbano Jonico", "Montescaglioso", "Nova Siri", "Oliveto Lucano", "Pisticci",
                "Policoro", "Pomarico", "Rotondella", "Salandra", "San Giorgio Lucano", "San Mauro Forte", "Scanzano Jonico", "Stigliano", "Tricarico",
                "Tursi", "Valsinni"};

        adapterCities = new AdapterSpinnerCities(this, iconsCitta, cittaL, idCittaL);

        spinnerCitta.setAdapter(adapterCities);


        // Asks for both storage permissions under code 123 when reading is not yet granted; the
        // check that follows asks again for writing alone under code 150.
        requestStoragePermission();



        // Picture buttons start gray; the spinner listeners below switch them to the primary
        // color. The color is only a hint, since each click handler checks the positions itself.
        galleryView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        cameraView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        sendView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e("PERMISSION", "Check");
            // When the system says a rationale should be shown, no request is made here and the
            // case is only logged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e("PERMISSION", "Spiegazione");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 150);
            }
        }

        galleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Index 0 in both spinners is the placeholder entry ("Seleziona un comune" and
                // "Seleziona un'icona"), so it counts as no selection, as does -1 for a spinner
                // whose icons never arrived.
                if (spinnerCitta.getSelectedItemPosition() <= 0 || spinnerPrevisione.getSelectedItemPosition() <= 0) {
                    Toast.makeText(ReportActivity.this, "Prima di caricare una immagine devi impostare una città e il tempo attuale", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), IMAGE_REQUEST_CODE);
                }
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerCitta.getSelectedItemPosition() <= 0 || spinnerPrevisione.getSelectedItemPosition() <= 0) {
                    Toast.makeText(ReportActivity.this, "Prima di caricare una immagine devi impostare una città e il tempo attuale", Toast.LENGTH_SHORT).show();
                }else{
                    dispatchTakePictureIntent();
                }
            }
        });

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (spinnerCitta.getSelectedItemPosition() <= 0 || spinnerPrevisione.getSelectedItemPosition() <= 0) {
                    Toast.makeText(ReportActivity.this, "Prima di pubblicare una segnalazione devi almeno impostare una città e il tempo attuale", Toast.LENGTH_SHORT).show();
                } else {
                    // The report carries the selection shown now, also after an upload.
                    reportCitta = adapterCities.getItem(spinnerCitta.getSelectedItemPosition());
                    // adapterIcons exists here, since a position above 0 on spinnerPrevisione
                    // needs the adapter that onCompleted sets.
                    reportPrevisione = adapterIcons.getItem(spinnerPrevisione.getSelectedItemPosition());

                    // With an uploaded image, the server's bitmap is written to a fixed file in
                    // the public Downloads folder, replacing the previous one, and copied into the
                    // media store before the report starts; onCompleted shares this same file when
                    // the result keyed setReportImage arrives.
                    if (imageLoaded) {
                        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                        File file = new File(directory, "MateraMeteo.jpg");
                        try {
                            OutputStream fileOutputStream = new FileOutputStream(file);
                            // PNG is lossless, so the quality argument 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                            Toast.makeText(view.getContext(), "File salvato correttamente sul dispositivo", Toast.LENGTH_SHORT).show();

                            // Example: "image/jpeg" becomes "jpeg".
                            String mime = imgMime.replace("image/", "");

                            // Started only after the file was written; an IOException above skips
                            // the report and shows the error toast instead.
                            new AsyncTaskReportSet(ReportActivity.this, ReportActivity.this, token, reportCitta, user_id, reportPrevisione, mime).execute();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.e("REPORT", e.toString());
                            Toast.makeText(view.getContext(), "Errore nel salvataggio del file!", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("REPORT", e.toString());
                            Toast.makeText(view.getContext(), "Errore nel salvataggio del file!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Without an uploaded image the user must confirm; the positive button
                        // sends the report with an empty type, No just closes the dialog.
                        new AlertDialog.Builder(ReportActivity.this)
                            .setTitle("Attenzione!")
                            .setMessage("Stai pubblicando questa segnalazione senza immagine. Vuoi continuare?")
                            .setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    new AsyncTaskReportSet(ReportActivity.this, ReportActivity.this, token, reportCitta, user_id, reportPrevisione, "").execute();
                                }
                            }).setNegativeButton("No", null)
                            .setIcon(R.drawable.ic_menu_report)
                            .show();
                    }
                }
            }
        });

        // Both selection listeners apply the same rule: gray when either spinner is on position 0,
        // primary color otherwise.
        spinnerCitta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 || spinnerPrevisione.getSelectedItemPosition() == 0) {
                    galleryView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                    cameraView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                } else {
                    galleryView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    cameraView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(ReportActivity.this, "Nessun comune selezionato", Toast.LENGTH_LONG).show();
            }
        });

        spinnerPrevisione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 || spinnerCitta.getSelectedItemPosition() == 0) {
                    galleryView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                    cameraView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                } else {
                    galleryView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    cameraView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(ReportActivity.this, "Nessuna condizione meteo selezionata", Toast.LENGTH_LONG).show();
            }
        });

        // The icon list arrives asynchronously; until onCompleted sets adapterIcons,
        // spinnerPrevisione has no entries, reports position -1, and the picture and send buttons
        // refuse to proceed.
        new AsyncTaskGetIcons(this, token).execute();
    }

    /**
     * Creates a uniquely named empty file in the app's own external Pictures folder and records
     * its path in currentPhotoPath. File.createTempFile puts random digits between the "JPEG_"
     * plus yyyyMMdd_HHmmss prefix and the ".bmp" suffix, so two shots in the same second still get
     * distinct files. Throws IOException when the file can't be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".bmp",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Starts the camera only when some app handles ACTION_IMAGE_CAPTURE and the target file could
     * be created; otherwise the tap does nothing and shows no message.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws IllegalArgumentException. The content URI lets the camera app write into
                // this app's private folder, and EXTRA_OUTPUT makes it store the full-size photo
                // there.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "it.zenlano.materameteo.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * Handles both picture sources: the chosen or captured image is encoded by encodeTobase64 and
     * posted at once with the current town and icon. Results other than RESULT_OK change nothing
     * but reportCitta and reportPrevisione.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap temp = null;

        // Read before the request code is checked, so this relies on adapterIcons being set; the
        // picture buttons only start their intents when spinnerPrevisione is past its placeholder,
        // which needs that adapter.
        reportCitta = adapterCities.getItem(spinnerCitta.getSelectedItemPosition());
        reportPrevisione = adapterIcons.getItem(spinnerPrevisione.getSelectedItemPosition());
        Log.e("PREVISIONE", reportPrevisione);
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            // A chooser result without a URI is ignored.
            if (data == null || data.getData() == null) {
                return;
            }
            Uri uri = data.getData();
            try {
                // encodeTobase64 sends JPEG bytes whatever the picked file's type.
                imgMime = "image/jpeg";
                // Decodes the whole image at full resolution into the bitmap field.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                if (bitmap != null) {
                    // imageLoaded stays false until the server echoes the image back.
                    String imageBase64 = encodeTobase64(bitmap);
                    // Prova upload immagine sul server

                    if (!user_id.equalsIgnoreCase("0")) {
                        // With user_id "0" nothing is uploaded; the dialog offers the login screen
                        // and imageLoaded keeps its value.
                        new AsyncTaskUploadImage(this, token, imageBase64, imgMime, user_id, reportCitta, reportPrevisione).execute();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Attenzione!")
                                .setMessage("Per inviare una segnalazione devi effettuare il Login")
                                .setPositiveButton("Effettua il login", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(ReportActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("Annulla", null)
                                .setIcon(R.drawable.ic_menu_login)
                                .show();
                    }

                }
            } catch (IOException e) {
                Log.e("GALLERY", e.toString());
                e.printStackTrace();
            }
        } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {

            // Login is checked before the file is read; the photo then comes from the path
            // createImageFile recorded, and a read failure only prints the stack trace and skips
            // the upload.
            if (!user_id.equalsIgnoreCase("0")) {
                File file = new File(currentPhotoPath);
                try {
                    temp = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (temp != null) {
                    // The photo goes up as JPEG, like a gallery image.
                    imgMime = "image/jpeg";
                    String imageBase64 = encodeTobase64(temp);
                    // A stored empty user_id is sent as "0".
                    if (user_id.equalsIgnoreCase("")) {
                        user_id = "0";
                    }

                    // Prova upload immagine sul server
                    new AsyncTaskUploadImage(this, token, imageBase64, imgMime, user_id, reportCitta, reportPrevisione).execute();
                }
            }else{
                new AlertDialog.Builder(this)
                    .setTitle("Attenzione!")
                    .setMessage("Per inviare una segnalazione devi effettuare il Login")
                    .setPositiveButton("Effettua il login", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ReportActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).setNegativeButton("Annulla", null)
                    .setIcon(R.drawable.ic_menu_login)
                    .show();
            }
        }
    }

    /**
     * Compresses to JPEG at quality 90 and returns the bytes as Base64. Above 150 KB (integer
     * division, so from 154,624 bytes on) the image is rescaled without filtering and compressed
     * again: landscape to width 1920, otherwise to height 1080, keeping the aspect ratio. Example:
     * 4000x3000 gives 1920x1440, 3000x4000 gives 810x1080, a square 2000x2000 gives 1080x1080;
     * smaller sources are enlarged to those sizes too. The argument is recycled, so callers must
     * not use it afterwards.
     */
    public String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        byte[] b = baos.toByteArray();
        long size = b.length / 1024;
        String encodedImage;
        Log.e("IMAGE SIZE", String.valueOf(size));

        // The recompressed bytes replace the first attempt whatever their size; there is no second
        // size check.
        if (size > 150) {

            int max_width = 1920;
            int max_height = 1080;
            int width = image.getWidth();
            int height = image.getHeight();
            int new_height;
            int new_width;

            if (width > height) {
                new_height = (max_width * height) / width;
                new_width = max_width;
            } else {
                new_width = (max_height * width) / height;
                new_height = max_height;
            }

            Bitmap scaled = Bitmap.createScaledBitmap(image, new_width, new_height, false);

            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, baos2);
            scaled.recycle();
            b = baos2.toByteArray();
            Log.e("IMAGE SIZE", String.valueOf(b.length / 1024));
        }

        image.recycle();
        // Base64.DEFAULT wraps lines with newline characters; URLEncoder in the upload turns them
        // into %0A along with the other reserved characters such as + and /.
        encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Turns a Base64 string back into a bitmap; BitmapFactory returns null when the bytes are not
     * a decodable image, and Base64.decode throws IllegalArgumentException on malformed input.
     */
    public Bitmap decodeBase64(String input) {
        byte[] imageAsBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Returns at once when reading is already granted; the rationale branch is empty, so the
     * request is made whether or not a rationale applies.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //If the user has denied the permission previously your code will come to this block
        }

        // READ_EXTERNAL_STORAGE exists only from API 16 (JELLY_BEAN), so it is requested only
        // there. WRITE_EXTERNAL_STORAGE goes in the same request, because a second request made
        // while this one is open is dropped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            //And finally ask for the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }

    /**
     * Only code 123 is handled, and only grantResults[0], the read permission, is looked at, so a
     * denied write with a granted read shows no warning. An empty array, which means the request
     * was interrupted, also triggers the warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {

            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //Displaying a toast if permission is not granted
                Toast.makeText(this, "Attenzione! Questa sezione potrebbe non funzionare correttamente", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives task results keyed by SERVICE_REQUEST_TYPE; AsyncTaskGetIcons uses "getIcons". A
     * null or empty list does nothing for any type, which is how a failed icon fetch ends: the
     * icon spinner stays without entries.
     */
    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> array, String SERVICE_REQUEST_TYPE) {
        Log.e("RESPONSE", String.valueOf(array));
        if (array != null && array.size() > 0) {
            if (SERVICE_REQUEST_TYPE.equalsIgnoreCase("getIcons")) {

                // Arrays are one longer than the list to fit the placeholder at 0; with 3 icons
                // from the server they have 4 entries and server item i lands at i + 1.
                texts = new String[array.size() + 1];
                icons = new String[array.size() + 1];
                ids = new String[array.size() + 1];

                texts[0] = "Seleziona un'icona";
                icons[0] = "0";
                ids[0] = "";

                for (int i = 0; i < array.size(); i++) {

                    HashMap<String, String> hashMap = array.get(i);
                    texts[i + 1] = hashMap.get("text");
                    icons[i + 1] = hashMap.get("icon");
                    ids[i + 1] = hashMap.get("id");
                }
               adapterIcons = new AdapterSpinnerIcons(this, texts, icons, ids);
                spinnerPrevisione.setAdapter(adapterIcons);
            }else if(SERVICE_REQUEST_TYPE.equalsIgnoreCase("setReport")){
                // MainActivity is started on top; this activity is not finished here.
                Toast.makeText(ReportActivity.this, "Segnalazione inviata correttamente", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, MainActivity.class));
            }else if(SERVICE_REQUEST_TYPE.equalsIgnoreCase("setReportImage")){
                // Shares the file the send button wrote before it started the report task.
                String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                // A fresh VmPolicy with no checks replaces the current one, so the file URI placed
                // in the intent doesn't trip StrictMode's file-URI exposure check on API 24 and
                // later. The new policy stays in effect for the whole process.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(directory+"/MateraMeteo.jpg")));

                startActivity(Intent.createChooser(share, "Share via"));

            }

        }
    }

    /**
     * No task cancellation is acted on.
     */
    @Override
    public void onCancelled(String SERVICE_REQUEST_TYPE) {

    }

    /**
     * Fetches the icon list with a GET carrying the shared-key and user-token headers, then parses
     * it on the main thread and hands it to onCompleted under "getIcons".
     */
    private class AsyncTaskGetIcons extends AsyncTask<String, String, String> {

        private ReportActivity callback;
        private String token;
        /**
         * Stays null when no response code could be read, which onPostExecute takes as a failed
         * request and answers with a null list.
         */
        private StringBuilder answer;

        public AsyncTaskGetIcons(ReportActivity rootCallback, String token) {
            super();
            this.callback = rootCallback;
            this.token = token;
        }

        @Override
        protected String doInBackground(String... strings) {
            String uri = getApplicationContext().getString(R.string.server_url)+"/getIcons";
            String result = "";
            URL url = null;
            try {
                url = new URL(uri);
            } catch (
                    MalformedURLException e1) {
                Log.d("TASK GET ICONS", "ERRORE CONNESSIONE");
                e1.printStackTrace();
                return result;
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();

                // Each timeout is 5 seconds. Failures in this block are only logged; if connection
                // is still null, getResponseCode below throws, the outer catch logs it, and the
                // method returns the empty result with answer still null.
                connection.setReadTimeout(5000); // milliseconds
                connection.setConnectTimeout(5000); // milliseconds

                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setRequestProperty("MateraMeteo-Shared-Key", getApplicationContext().getString(R.string.shared_key));
                connection.setRequestProperty("MateraMeteo-User-Token", token);

                connection.connect();
            } catch (Exception e) {
                Log.e("TASK GET ICONS", "URL EXEPTION");
                e.printStackTrace();
            }
            // A non-200 reply returns "No connection" after answer is created, so onPostExecute
            // tries to parse that text, fails, and passes an empty list.
            try {
                int responseCode = connection.getResponseCode();
                answer = new StringBuilder();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();

                    if (stream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        String inputLine;
                        try {
                            while ((inputLine = reader.readLine()) != null) {
                                answer.append(inputLine);
                            }
                            // result is assigned only after the whole body is read; a read error
                            // leaves it as the empty string.
                            result = answer.toString();

                            stream.close();
                        } catch (Exception e) {
                            Log.d("readJSONFeed", e.getLocalizedMessage());
                        }
                        connection.disconnect();
                    } else {
                        return "No connection";
                    }


                } else {

                    connection.disconnect();
                    return "No connection";
                }
            } catch (Exception e) {
                Log.d("TASK GET ICONS", "ERRORE CONNESSIONE");
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {

            Log.e("RESULT", res);

            // Three outcomes reach onCompleted: null when answer is null, an empty or partial list
            // when parsing fails part way, or the full list.
            ArrayList<HashMap<String, String>> hashArr = null;

            try {
                if (answer != null) {

                    hashArr = new ArrayList<>();

                    // Expects an object with "code", "message" and an "icons" array; getString and
                    // getJSONArray throw JSONException when any of them is missing, and each icon
                    // needs "id", "icon" and "text".
                    JSONObject object = new JSONObject(res);
                    String code = object.getString("code");
                    String message = object.getString("message");
                    JSONArray jsonArray = object.getJSONArray("icons");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("id", obj.getString("id"));
                        map.put("icon", obj.getString("icon"));
                        map.put("text", obj.getString("text"));

                        // Icons whose text is the string "null" in any letter case are dropped,
                        // which also covers JSON null values, since getString turns them into
                        // "null".
                        if (!obj.getString("text").equalsIgnoreCase("null")) {
                            hashArr.add(map);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            callback.onCompleted(hashArr, "getIcons");

            super.onPostExecute(res);

        }
    }

    /**
     * Posts one encoded image to the server under a path built from user, town, icon and type,
     * shows a progress bar meanwhile, and on a JSON reply with an "image" field displays that
     * image and marks it as the one to send.
     */
    private class AsyncTaskUploadImage extends AsyncTask<String, String, String> {

        private Activity parentActivity;
        private String session_token = null;
        private String user = null;
        private String citta = null;
        private String image = null;
        private String mime = null;
        private String previsione = null;
        private StringBuilder answer;
        ProgressBar progressBar;

        public AsyncTaskUploadImage(Activity parent, String session_token, String image, String mime, String user, String citta, String previsione) {
            super();
            this.parentActivity = parent;
            this.session_token = session_token;
            this.image = image;
            this.mime = mime;
            this.user = user;
            this.citta = citta;
            this.previsione = previsione;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the upload: the progress bar appears, the preview
            // switches to a placeholder, and the send button takes the primary color.
            progressBar = findViewById(R.id.progressBarReport);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(parentActivity.getResources().getDrawable(R.drawable.ic_placeholder));
            sendView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        protected String doInBackground(String... strings) {
            // Values go into the path unencoded, in the order user, town, icon, type; a mime of
            // "image/jpeg" adds two segments, image and jpeg, after the icon.
            String uri = parentActivity.getString(R.string.server_url) + "/image/" + user + "/" + citta+ "/" + previsione + "/" + mime;
            String result = "";
            URL url = null;
            try {
                url = new URL(uri);
            } catch (
                    MalformedURLException e1) {
                Log.d("TASK IMAGE", "ERRORE CONNESSIONE");
                e1.printStackTrace();
                return result;
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();

                connection.setReadTimeout(5000); // milliseconds
                connection.setConnectTimeout(5000); // milliseconds

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("MateraMeteo-Shared-Key", parentActivity.getString(R.string.shared_key));
                connection.setRequestProperty("MateraMeteo-User-Token", session_token);

                connection.connect();

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer;
                // StandardCharsets exists only from API 19 (KITKAT); older systems name the
                // charset by string, with the same encoding.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                } else {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                }
                // The body is the text "&image= " followed by the URL-encoded Base64, written as
                // UTF-8.
                writer.write("&image= " + URLEncoder.encode(image, "UTF-8"));

                writer.flush();
                writer.close();

            } catch (Exception e) {
                Log.e("TASK IMAGE", "URL EXEPTION");
                e.printStackTrace();
            }
            try {
                // Reached even when the write failed; a null connection throws here and the method
                // returns the empty result.
                int responseCode = connection.getResponseCode();

                answer = new StringBuilder();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();

                    if (stream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        String inputLine;
                        try {
                            while ((inputLine = reader.readLine()) != null) {
                                answer.append(inputLine);
                            }
                            result = answer.toString();

                            stream.close();
                        } catch (Exception e) {
                            Log.d("readJSONFeed", e.getLocalizedMessage());
                        }
                        connection.disconnect();
                    } else {
                        return "No connection1";
                    }

                } else {

                    connection.disconnect();
                    // Non-200 replies return text with the status code, for example "No
                    // connection: 500", which onPostExecute cannot parse as JSON.
                    return "No connection: " + responseCode;
                }
            } catch (Exception e) {
                Log.d("TASK IMAGE", "ERRORE CONNESSIONE");
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            // A reply that is not JSON with an "image" string, including the empty and "No
            // connection" results, ends in the catch: the placeholder stays and imageLoaded keeps
            // its value. The progress bar is hidden after a JSON failure too.
            try {
                JSONObject obj = new JSONObject(res);
                String img = obj.getString("image");

                // The server's image, not the local one, becomes bitmap; the send button saves
                // this copy.
                bitmap = decodeBase64(img);
                imageView.setImageBitmap(bitmap);
                imageLoaded = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            progressBar.setVisibility(View.GONE);

            super.onPostExecute(res);
        }
    }
}
