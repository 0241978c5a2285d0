/*
 * Shows a two-column grid of images for the Bottom, Middle or Top layer named by the "p1" extra,
 * and returns the chosen image path to the caller as a result. loadLayers first lists files
 * already saved in the layer's folder under WallpaperUtils.dataDir, then fetches a JSON list of
 * remote URLs through Retrofit (falling back to WallpaperUtils' pack JSON), and loadImageList
 * appends the URLs not yet saved, sorts them and installs the adapter. imagePaths is the shared
 * state: the adapter, ItemClickListener and downloadImage all index it by position, and a finished
 * download swaps the URL at that position for the local path. Gallery and camera images are handed
 * to CropLayerActivity or FreeHandCropActivity, and those results, like list picks for upper
 * layers, come back under request code 103, where AdjustLayerActivity.capturedBitmap is saved as a
 * PNG and its path returned.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.utils.RetrofitClient;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperApi;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLayersActivity extends AppCompatActivity {
    /**
     * Holds local absolute paths and remote URLs side by side; each adapter position maps to one
     * entry, and downloadImage replaces a URL with its local path in place.
     */
    ArrayList<String> imagePaths;
    /**
     * Set from the "p1" extra, compared against "Bottom", "Middle" or "Top", and sent back under
     * "p1" in every result so the caller knows which layer the path belongs to.
     */
    String layerType;
    private AdView adView;
    ImageView addButton;
    TextView titleView;
    ImageView backButton;
    /**
     * Set by openCamera and read back when the camera returns under request code 102.
     */
    private File cameraFile;
    private Uri cameraUri;
    /**
     * Subfolder of WallpaperUtils.dataDir for this layer ("p1", "p2" or "p3"); its lowercased form
     * is also the key into the pack JSON.
     */
    private String folderName;
    RecyclerView recyclerView;

    /**
     * Binds imagePaths to grid cells; it is only created after loadImageList has filled and sorted
     * the list.
     */
    class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {

        class WallpaperViewHolder extends RecyclerView.ViewHolder {

            FrameLayout frameLayout;

            ImageView imageView;

            ImageView selectButton;

            ImageView downloadButton;

            public WallpaperViewHolder(View view) {
                super(view);
                frameLayout = view.findViewById(R.id.flA);
                imageView = view.findViewById(R.id.ivA);
                selectButton = view.findViewById(R.id.ivB);
                downloadButton = view.findViewById(R.id.ivDownload);
                // Each cell is half the screen width less 8dp, and the image is 1.5 times that
                // tall; e.g. with a 1080px screen and dpToPx(8) giving 24, gridWidth is 540 - 24 =
                // 516 and height is 258 + 516 = 774.
                int gridWidth = getResources().getDisplayMetrics().widthPixels / 2 - WallpaperUtils.dpToPx(8);
                int height = (gridWidth / 2) + gridWidth;
                imageView.getLayoutParams().height = height;
            }
        }

        private WallpaperAdapter() {
        }

        @Override
        public int getItemCount() {
            return AddLayersActivity.this.imagePaths.size();
        }

        @Override
        public void onBindViewHolder(WallpaperViewHolder holder, int position) {
            RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)holder.frameLayout.getLayoutParams();
            int margin;
            // Only the last cell gets a 4dp bottom margin; the other branch must reset it to 0
            // because a recycled holder keeps the margin from its previous bind.
            if (position == imagePaths.size() - 1) {
                margin = WallpaperUtils.dpToPx(4);
            } else {
                margin = 0;
            }
            layoutparams.bottomMargin = margin;
            // Glide loads either a URL or a local path, so a cell shows the same image before and
            // after its download.
            Glide.with(AddLayersActivity.this).load(imagePaths.get(position)).into(holder.imageView);
            // This takes the file name after the last slash of a URL or path.
            String fileName = imagePaths.get(position).substring(imagePaths.get(position).lastIndexOf('/') + 1);
            File file = new File(WallpaperUtils.dataDir, folderName + "/" + fileName);
            // The download button shows only while no local copy exists under the layer folder.
            holder.downloadButton.setVisibility(file.exists() ? View.GONE : View.VISIBLE);
            // The listener captures this bind's position; each rebind replaces it with a fresh
            // one, so it keeps matching the current entry in imagePaths.
            ItemClickListener l = new ItemClickListener(AddLayersActivity.this, holder, position);
            holder.selectButton.setOnClickListener(l);
            holder.downloadButton.setOnClickListener(l);
        }

        @Override
        public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WallpaperViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper, parent, false));
        }

    }

    /**
     * Called on the UI thread, and only after a download has left its file on disk.
     */
    interface DownloadCallback {

        void onDone();
    }

    /**
     * Debounce state shared by every ItemClickListener of this activity: the time of the last
     * accepted click and whether a click is being handled.
     */
    long lastClickTime = 0L;
    boolean clickLocked = false;

    @SuppressLint("StaticFieldLeak")
    void downloadImage(final int position, final DownloadCallback downloadCallBack) {
        new AsyncTask<Void, Void, Void>() {

            File targetFile;

            String imageUrl;

            @Override
            protected Void doInBackground(Void... params) {
                // Spaces in the URL are encoded before opening; the whole body is buffered in
                // memory in 1KB reads and written in one go, so the file is only created once the
                // body has been read completely.
                try (InputStream in = new BufferedInputStream(new URL(WallpaperUtils.encodeSpaces(imageUrl)).openStream())) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];

                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }

                    byteArrayOutputStream.close();
                    byte[] byteArray = byteArrayOutputStream.toByteArray();

                    try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                        fileOutputStream.write(byteArray);
                    }

                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write, such as a full storage, must not leave a partial file that
                    // onPostExecute would take for a download.
                    targetFile.delete();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Success is judged by the file existing, because doInBackground returns null
                // either way. Swapping the URL for the local path and rebinding hides the download
                // button, since the adapter now finds the file.
                if (targetFile.exists()) {
                    imagePaths.set(position, targetFile.getAbsolutePath());
                    recyclerView.getAdapter().notifyItemChanged(position);
                    downloadCallBack.onDone();
                }

                // The dialog is hidden on failure as well; the download button then stays, as the
                // file is absent.
                WallpaperUtils.hideProgressDialog();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                WallpaperUtils.showProgressDialog(AddLayersActivity.this, "Please wait, downloading.");
                imageUrl = imagePaths.get(position);
                targetFile = new File(WallpaperUtils.dataDir, folderName + "/" + WallpaperUtils.getFileName(imageUrl));
            }

        }
    .execute();
    }

    /**
     * Appends remote URLs from the pack JSON to the local paths loadLayers already put in
     * imagePaths, sorts them, and installs the adapter. The JSON must be an object whose array
     * sits under the lowercased folder name, e.g. "p2" for Middle.
     */
    private void loadImageList(String jsonData) {
        try {
            JSONArray jsonArray = new JSONObject(jsonData).getJSONArray(folderName.toLowerCase());
            for (int i = 0; i < jsonArray.length(); i++) {
                String imageUrl = jsonArray.getString(i);
                String imageName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                // URLs whose file name already exists in the layer folder are skipped, because
                // loadLayers listed that file already; without this a downloaded image would
                // appear twice.
                if (!new File(WallpaperUtils.dataDir, folderName + "/" + imageName).exists()) {
                    imagePaths.add(imageUrl);
                }
            }
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }

        // Sorting compares WallpaperUtils.getFileName of each entry rather than the full string,
        // so the order does not depend on whether an entry is a local path or a URL.
        Collections.sort(imagePaths, new Comparator<String>() {

            @Override
            public int compare(String first, String second) {
                return WallpaperUtils.getFileName(first).compareTo(WallpaperUtils.getFileName(second));
            }

        }
    );
        // The grid stays empty until the fetch started in loadLayers answers and this line runs.
        recyclerView.setAdapter(new WallpaperAdapter());
    }

    /**
     * Offers gallery or camera in a dialog; any of its buttons, the close one included, dismisses
     * it, even while a permission request is still pending.
     */
    private void showAddDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_add_img);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ImageView closeButton = dialog.findViewById(R.id.ivClose);
        ImageView galleryButton = dialog.findViewById(R.id.ivGallery);
        final ImageView cameraButton = dialog.findViewById(R.id.ivCamera);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == galleryButton) {
                    // When requestPermissions returns true the picker opens at once; otherwise
                    // onRequestPermissionsResult opens the gallery for code 201 or the camera for
                    // code 202 once granted.
                    if (WallpaperUtils.requestPermissions(AddLayersActivity.this, new String[]{
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, 201)) {
                        openGallery();
                    }
                } else
                if (view == cameraButton && WallpaperUtils.requestPermissions(AddLayersActivity.this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, 202)) {
                    openCamera();
                }
                dialog.dismiss();
            }

        }
    ;
        closeButton.setOnClickListener(listener);
        galleryButton.setOnClickListener(listener);
        cameraButton.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Must run after the views are bound, since it sets the title and its callbacks install the
     * adapter.
     */
    private void loadLayers() {
        layerType = getIntent().getStringExtra("p1");
        titleView.setText(layerType + " Layers");
        // Maps the layer type to its folder: Bottom to p1, Middle to p2, Top to p3.
        if (layerType.equals("Bottom")) {
            folderName = "p1";
        } else {
            if (layerType.equals("Middle")) {
                folderName = "p2";
            } else {
                if (layerType.equals("Top")) {
                    folderName = "p3";
                }
            }
        }
        imagePaths = new ArrayList<>();
        // The folder must already exist: listFiles returns null for a missing directory and
        // requireNonNull then throws. Local files go in first so loadImageList can skip their
        // URLs.
        for (File f : Objects.requireNonNull(new File(WallpaperUtils.dataDir, folderName).listFiles())) {
            imagePaths.add(f.getAbsolutePath());
        }
        // Both callback branches hide this dialog before loadImageList runs.
        WallpaperUtils.showProgressDialog(this, null);
        Callback<String> packCallback = new Callback<String>() {

            // A network failure falls back to the pack JSON WallpaperUtils returns for the same
            // layer, so the grid is still filled.
            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                WallpaperUtils.hideProgressDialog();
                if (layerType.equals("Bottom")) {
                    loadImageList(WallpaperUtils.getPack1Json());
                } else {
                    if (layerType.equals("Middle")) {
                        loadImageList(WallpaperUtils.getPack2Json());
                    } else if (layerType.equals("Top")) {
                        loadImageList(WallpaperUtils.getPack3Json());
                    }
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                WallpaperUtils.hideProgressDialog();
                // Retrofit leaves the body null for a non-2xx response, so that case takes the
                // same fallback as onFailure.
                if (response.body() != null) {
                    loadImageList(response.body());
                } else if (layerType.equals("Bottom")) {
                    loadImageList(WallpaperUtils.getPack1Json());
                } else {
                    if (layerType.equals("Middle")) {
                        loadImageList(WallpaperUtils.getPack2Json());
                    } else if (layerType.equals("Top")) {
                        loadImageList(WallpaperUtils.getPack3Json());
                    }
                }
            }

        }
    ;
        // Each layer calls its own endpoint; the callback is shared and checks the layer again to
        // pick its fallback.
        if (layerType.equals("Bottom")) {
            RetrofitClient.getRetrofit().create(WallpaperApi.class).fetchPack1("getallparallaxp1").enqueue(packCallback);
        } else {
            if (layerType.equals("Middle")) {
                RetrofitClient.getRetrofit().create(WallpaperApi.class).fetchPack2("getallparallaxp2").enqueue(packCallback);
            } else if (layerType.equals("Top")) {
                RetrofitClient.getRetrofit().create(WallpaperApi.class).fetchPack3("getallparallaxp3").enqueue(packCallback);
            }
        }
    }

    /**
     * Returns a new listener on each call; it routes by comparing the clicked view with backButton
     * and addButton, so one kind serves both.
     */
    private View.OnClickListener createButtonListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else
                    if (view == addButton) {
                    showAddDialog();
                }
            }

        }
        ;
    }

    private void openCamera() {
        // The camera writes the full-size photo to Pic.jpg at the external storage root, passed
        // under the "output" extra; the 102 branch reads it back through cameraUri and deletes it.
        cameraFile = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
        cameraUri = Uri.fromFile(cameraFile);
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        cameraIntent.putExtra("output", cameraUri);
        startActivityForResult(cameraIntent, 102);
    }

    private void openGallery() {
        Intent galleryIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, 101);
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and captures are ignored; each request code routes to its own branch
        // below.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                final Uri imageUri = data.getData();
                new AsyncTask<Void, Void, Void>() {

                    ProgressDialog progressDialog;

                    Bitmap bitmap;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // A full decode that throws or runs out of memory is retried with
                        // inSampleSize 8, i.e. 1/8 of the width and height; e.g. a 4000x3000 photo
                        // becomes 500x375. If that fails too, bitmap stays null and the user sees
                        // "Invalid image".
                        try {
                            bitmap = MediaStore.Images.Media
                                    .getBitmap(getContentResolver(), imageUri);
                        } catch (Exception | OutOfMemoryError exception) {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 8;
                                bitmap = WallpaperUtils.loadBitmap(getContentResolver(), imageUri, options);
                            } catch (Exception exception2) {
                                bitmap = null;
                            }
                        }
                        // Orientation is corrected only when the Uri resolves to a real path; an
                        // IOException there keeps the uncorrected bitmap.
                        if (WallpaperUtils.getRealPathFromUri(AddLayersActivity.this, imageUri) != null) {
                            try {
                                bitmap = WallpaperUtils.correctOrientation(AddLayersActivity.this, bitmap, imageUri);
                            } catch (IOException exception3) {
                                exception3.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        progressDialog.dismiss();
                        if (bitmap == null) {
                            Toast.makeText(AddLayersActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent;
                            // The bitmap reaches the crop screen through a static field rather
                            // than the intent: the Bottom layer goes to CropLayerActivity, the
                            // others to FreeHandCropActivity. Both are started for code 103, whose
                            // result the branch below saves.
                            if (layerType.equalsIgnoreCase("Bottom")) {
                                CropLayerActivity.sourceBitmap = bitmap;
                                intent = new Intent(AddLayersActivity.this, CropLayerActivity.class);
                            } else {
                                FreeHandCropActivity.croppedBitmap = bitmap;
                                intent = new Intent(AddLayersActivity.this, FreeHandCropActivity.class);
                            }
                            startActivityForResult(intent, 103);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(AddLayersActivity.this);
                        progressDialog.setMessage("Please wait");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                }
            .execute();
            } else {
                if (requestCode == 102) {
                    try {
                        // The camera photo is decoded on the UI thread at full size; any exception
                        // in this block shows "Invalid image" instead of opening a crop screen.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraUri);
                        if (cameraUri != null) {
                            bitmap = WallpaperUtils.correctOrientation(this, bitmap, cameraUri);
                        }
                        Intent intent;
                        if (layerType.equalsIgnoreCase("Bottom")) {
                            CropLayerActivity.sourceBitmap = bitmap;
                            intent = new Intent(this, CropLayerActivity.class);
                        } else {
                            FreeHandCropActivity.croppedBitmap = bitmap;
                            intent = new Intent(this, FreeHandCropActivity.class);
                        }
                        startActivityForResult(intent, 103);
                        // The temporary photo is deleted once its bitmap is in memory and handed
                        // to the crop screen.
                        if (cameraFile != null) {
                            cameraFile.delete();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Invalid image", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Code 103 returns from the crop screens and from AdjustLayerActivity started
                    // by ItemClickListener or ChoiceCallback; in every case the image saved is the
                    // one in AdjustLayerActivity.capturedBitmap.
                    if (requestCode == 103) {
                        new AsyncTask<Void, Void, Boolean>() {

                            Bitmap bitmap;

                            File outputFile;

                            String fileNamePrefix;

                            ProgressDialog progressDialog = new ProgressDialog(AddLayersActivity.this);

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Saved images go to a bg folder under WallpaperUtils.dataDir,
                                // created on first use, not to the layer folder, so loadLayers
                                // does not list them in the grid later.
                                outputFile = new File(WallpaperUtils.dataDir, "bg");
                                if (!outputFile.exists()) {
                                    outputFile.mkdir();
                                }
                                File file = outputFile;
                                StringBuilder stringBuilder = new StringBuilder();
                                String str = fileNamePrefix;
                                // The name is the "type" extra, or "IMG_" when that is empty,
                                // followed by the current time in milliseconds and .png; e.g. type
                                // "list" gives list<millis>.png.
                                if (str.equals("")) {
                                    str = "IMG_";
                                }
                                outputFile = new File(file, stringBuilder.append(str).append(System.currentTimeMillis()).append(".png").toString());
                                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                                    // PNG is lossless, so the quality 100 has no effect; a failed
                                    // write returns false and keeps the activity open.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    return true;
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                // On success the result carries the layer under "p1" and the saved
                                // path under "p2", the same keys the Bottom list pick uses, and
                                // the activity closes.
                                if (result.booleanValue()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("p1", layerType);
                                    intent.putExtra("p2", outputFile.getAbsolutePath());
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Toast.makeText(AddLayersActivity.this, "Please select another image", Toast.LENGTH_SHORT).show();
                                }
                                progressDialog.dismiss();
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog.setMessage("Please wait");
                                progressDialog.setCancelable(true);
                                progressDialog.show();
                                // onPreExecute runs on the UI thread, so the static bitmap and the
                                // intent's extra are read here before the background save starts.
                                bitmap = AdjustLayerActivity.capturedBitmap;
                                try {
                                    fileNamePrefix = data.getStringExtra("type");
                                } catch (Exception exception) {
                                    fileNamePrefix = "";
                                }
                                if (fileNamePrefix == null) {
                                    fileNamePrefix = "";
                                }
                            }

                        }
                    .execute();
                    }

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up and listeners set before loadLayers, which writes to titleView and
        // later, from its callbacks, to recyclerView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_layers);
        MobileAds.initialize(this, getString(R.string.shining_app_id));
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        backButton = findViewById(R.id.ivBack);
        titleView = findViewById(R.id.tvTitle);
        recyclerView = findViewById(R.id.rcA);
        // Two columns match the half-screen cell width computed in WallpaperViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        addButton = findViewById(R.id.ivAddImg);
        backButton.setOnClickListener(createButtonListener());
        addButton.setOnClickListener(createButtonListener());
        loadLayers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the answer for code 201 (gallery) or 202 (camera). An empty result, as when the
        // request is interrupted, leaves both flags false and does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean is_granted = false;
        boolean is_rejected = false;
        String rejectedPermission = "";
        // is_granted keeps only the last entry's outcome, while is_rejected records a denial at
        // any index; with the single permission asked for here they agree.
        for (int i = 0; i < grantResults.length; i++) {
            is_granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                is_rejected = true;
                rejectedPermission = permissions[i];
            }
        }
        if (is_rejected) {
            // No rationale is offered after the user chose not to be asked again, so
            // WallpaperUtils.showPermissionDialog takes over; otherwise the user can retry with
            // the same permissions and request code.
            if (!shouldShowRequestPermissionRationale(rejectedPermission)) {
                WallpaperUtils.showPermissionDialog(this);
            } else {
                String displayMessage;
                if (requestCode == 202) {
                    displayMessage = "Without this permission the app is unable to open camera";
                } else {
                    displayMessage = "Without this permission the app is unable to select image from gallery";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission Denied");
                builder.setMessage(displayMessage);
                builder.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WallpaperUtils.requestPermissions(AddLayersActivity.this, permissions, requestCode);
                    }

                }
                );
                builder.show();
            }
        }
        // A grant opens the picker the user first asked for, told apart by the request code.
        if (is_granted) {
            if (requestCode == 201) {
                openGallery();
            } else {
                if (requestCode == 202) {
                    openCamera();
                }
            }
        }
    }
}
