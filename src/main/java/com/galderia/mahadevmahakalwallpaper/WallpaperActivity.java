/*
 * Lists layered parallax wallpapers in a two-column grid, downloads a wallpaper's layer images on
 * demand, and starts one of two flows that set it as this app's live wallpaper. onCreate sets up
 * ads and the grid, then loadWallpapers lists the folders already on disk and fetches a remote
 * catalog. populateWallpapers merges that catalog into the same list and attaches the adapter. A
 * tap either downloads the files, replacing the entry's URLs with local paths, or writes the paths
 * into static renderer fields before launching a setting screen. onActivityResult saves those
 * paths through WallpaperUtils and then clears the static fields.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.utils.RetrofitClient;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperApi;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperInfo2;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.LiveWallpaperService;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer2;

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

public class WallpaperActivity extends AppCompatActivity {

    ImageView settingButton;
    ImageView backButton;
    RecyclerView recyclerView;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute, so it only holds a folder while
     * a download task is between those two steps.
     */
    File downloadDir;

    /**
     * Shared by the adapter and the download task; adapter positions index straight into it, so
     * the list must not be reordered while a download for a position is running.
     */
    ArrayList<WallpaperInfo2> wallpapers;
    private String wallpaperFolder = "wallpaper";

    /**
     * Used together with clickInProgress by the item click listener to drop rapid repeat taps.
     */
    private long lastClickTime = 0;
    private boolean clickInProgress = false;
    InterstitialAd interstitialAd;
    private AdView adView;

    /**
     * Runs one AsyncTask that fetches the thumbnail and every layer of the wallpaper at position
     * into its own folder. On success it points the entry at the local files, refreshes its row
     * and calls callback on the UI thread. On failure it removes the folder and skips the
     * callback.
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadWallpaper(int position, DownloadCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            WallpaperInfo2 wallpaper;
            File thumbFile;
            File aFile;
            File bFile;
            File cFile;
            File dFile;

            // Runs on the UI thread before doInBackground, so every File used by the background
            // work is fixed here. cFile and dFile stay null when the wallpaper has no front or top
            // layer.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                WallpaperUtils.showProgressDialog(WallpaperActivity.this, "Please wait, downloading.");
                wallpaper = wallpapers.get(position);
                downloadDir = new File(WallpaperUtils.dataDir, wallpaperFolder + "/" + wallpaper.getName());
                // The folder is created before any byte arrives, so it exists even during a failed
                // download; the failure branch of onPostExecute has to remove it again.
                downloadDir.mkdirs();
                thumbFile = new File(downloadDir + "/" + WallpaperUtils.getFileName(wallpaper.getThumb()));
                aFile = new File(downloadDir + "/" + WallpaperUtils.getFileName(wallpaper.getBack()));
                bFile = new File(downloadDir + "/" + WallpaperUtils.getFileName(wallpaper.getMiddle()));
                if (wallpaper.getFront() != null)
                    cFile = new File(downloadDir + "/" + WallpaperUtils.getFileName(wallpaper.getFront()));
                if (wallpaper.getTop() != null)
                    dFile = new File(downloadDir + "/" + WallpaperUtils.getFileName(wallpaper.getTop()));
            }

            // The five downloads run one after another and independently: an exception in one
            // block is logged, and the remaining blocks still run. Success is judged only later,
            // by which files exist.
            @Override
            protected Void doInBackground(Void... voids) {
                try (InputStream input = new BufferedInputStream(new URL(WallpaperUtils.encodeSpaces(wallpaper.getThumb())).openStream())) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // The whole response is buffered in memory before the file is opened. A
                    // partial body therefore never reaches disk, and a file whose write fails, such
                    // as on a full storage, is deleted in the catch so that it counts as missing.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.close();
                    byte[] response = output.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
                        fos.write(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    thumbFile.delete();
                }
                // The back layer is required: if this block fails, aFile is deleted and
                // onPostExecute rejects the whole wallpaper.
                try (InputStream input = new BufferedInputStream(new URL(WallpaperUtils.encodeSpaces(wallpaper.getBack())).openStream())) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.close();
                    byte[] response = output.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(aFile)) {
                        fos.write(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    aFile.delete();
                }
                // The middle layer is required in the same way, written to bFile.
                try (InputStream input = new BufferedInputStream(new URL(WallpaperUtils.encodeSpaces(wallpaper.getMiddle())).openStream())) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.close();
                    byte[] response = output.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(bFile)) {
                        fos.write(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bFile.delete();
                }
                try (InputStream input = new BufferedInputStream(new URL(WallpaperUtils.encodeSpaces(wallpaper.getFront())).openStream())) {
                    // If getFront() is null this throws inside the try and is only logged,
                    // leaving cFile unset. onPostExecute then accepts the result because the
                    // category is optional. The author block below behaves the same way.
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.close();
                    byte[] response = output.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(cFile)) {
                        fos.write(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cFile != null)
                        cFile.delete();
                }
                // The top layer is optional, like the front layer, and is checked in onPostExecute
                // only when getTop() is non-null.
                try (InputStream input = new BufferedInputStream(new URL(WallpaperUtils.encodeSpaces(wallpaper.getTop())).openStream())) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.close();
                    byte[] response = output.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(dFile)) {
                        fos.write(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dFile != null)
                        dFile.delete();
                }
                return null;
            }

            // Runs on the UI thread, so it may touch the list, the adapter and the progress dialog
            // directly.
            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // The optional layers only have to exist when the wallpaper defines them
                if (thumbFile.exists() && aFile.exists() && bFile.exists() &&
                        ((wallpaper.getFront() == null || cFile.exists()) &&
                                (wallpaper.getTop() == null || dFile.exists()))) {
                    // The entry's URLs are swapped for absolute local paths, so rebinding loads
                    // the thumbnail from disk and the set button passes file paths to the
                    // renderers.
                    wallpaper.setThumb(thumbFile.getAbsolutePath());
                    wallpaper.setBack(aFile.getAbsolutePath());
                    wallpaper.setMiddle(bFile.getAbsolutePath());
                    if (cFile != null)
                        wallpaper.setFront(cFile.getAbsolutePath());
                    if (dFile != null)
                        wallpaper.setTop(dFile.getAbsolutePath());
                    wallpapers.set(position, wallpaper);
                    // Rebinding finds the folder now present and hides this row's download button.
                    recyclerView.getAdapter().notifyItemChanged(position);
                    callback.onDownloaded();
                } else {
                    // Reached when any required file, or an optional layer the wallpaper defines,
                    // failed to download. Every file already written into the folder is removed,
                    // then the folder itself, because the adapter treats the folder's mere
                    // existence as "downloaded" and would otherwise hide the download button over
                    // an incomplete set. The callback does not run, so no wallpaper is set.
                    File[] partialFiles = downloadDir.listFiles();
                    if (partialFiles != null) {
                        for (File partialFile : partialFiles) {
                            partialFile.delete();
                        }
                    }
                    downloadDir.delete();
                }
                // The dialog is hidden on both the success and the failure path.
                WallpaperUtils.hideProgressDialog();
                downloadDir = null;
            }
        }.execute();
    }

    /**
     * Binds each entry to a row with a thumbnail, a set button and a download button. The download
     * button is shown only while the wallpaper's folder is absent.
     */
    private class WallpaperAdapter extends RecyclerView.Adapter<WallpaperActivity.WallpaperAdapter.ItemViewHolder> {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_wallpaper, parent, false));
        }

        /**
         * Gives the last row a 4 dp bottom margin and every other row none. The margin is reset to
         * zero because recycled rows can carry it over from an earlier last-row bind.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            ((RelativeLayout.LayoutParams) holder.container.getLayoutParams()).bottomMargin =
                    (position == WallpaperActivity.this.wallpapers.size() - 1) ? WallpaperUtils.dpToPx(4) : 0;
            WallpaperInfo2 wallpaper = wallpapers.get(position);
            Glide.with(WallpaperActivity.this).load(wallpaper.getThumb()).into(holder.thumbnail);
            // Folder existence alone decides "downloaded"; the files inside are not checked here.
            File downloadDir = new File(WallpaperUtils.dataDir, wallpaperFolder + "/" + wallpaper.getName());
            holder.downloadButton.setVisibility(downloadDir.exists() ? View.GONE : View.VISIBLE);
            // One listener serves both buttons and tells them apart by comparing view. It captures
            // this bind's position and wallpaper.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore repeated taps within one second
                    long currentTime = SystemClock.elapsedRealtime();
                    // A tap is dropped only when it comes within 1000 ms of the last accepted tap
                    // and clickInProgress is still set; otherwise it becomes the new last accepted
                    // tap.
                    if (currentTime - lastClickTime < 1000 && clickInProgress) {
                        return;
                    }
                    lastClickTime = currentTime;
                    clickInProgress = true;

                    if (view == holder.setButton) {
                        // An undownloaded wallpaper is sent down the download path instead.
                        // clickInProgress is cleared first because callOnClick re-enters onClick
                        // within the same millisecond window and would otherwise be dropped.
                        if (holder.downloadButton.getVisibility() == View.VISIBLE) {
                            clickInProgress = false;
                            holder.downloadButton.callOnClick();
                            return;
                        }
                        WallpaperInfo wallpaperInfo = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE))
                                .getWallpaperInfo();
                        // If this app's live wallpaper service is already active, the system
                        // picker is skipped. The paths go to ParallaxRenderer2, and the in-app
                        // SetAsWallpaperActivity is started under request 102.
                        if (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(getPackageName()
                                + ".wallpaper.LiveWallpaperService")) {
                            ParallaxRenderer2.backPath = wallpaper.getBack();
                            ParallaxRenderer2.midPath = wallpaper.getMiddle();
                            ParallaxRenderer2.frontPath = wallpaper.getFront();
                            ParallaxRenderer2.topPath = wallpaper.getTop();
                            Intent intent = new Intent(WallpaperActivity.this, SetAsWallpaperActivity.class);
                            startActivityForResult(intent, 102);
                        } else {
                            // Otherwise the paths go to ParallaxRenderer and the system
                            // live-wallpaper preview for LiveWallpaperService is requested under
                            // 101. onActivityResult reads these static fields back, so they must
                            // be set before the activity starts.
                            ParallaxRenderer.backPath = wallpaper.getBack();
                            ParallaxRenderer.midPath = wallpaper.getMiddle();
                            ParallaxRenderer.frontPath = wallpaper.getFront();
                            ParallaxRenderer.overlayPath = wallpaper.getTop();
                            try {
                                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                        new ComponentName(WallpaperActivity.this, LiveWallpaperService.class));
                                startActivityForResult(intent, 101);
                            } catch (Exception e) {
                                // Fallback when the direct preview intent cannot be started: the
                                // generic live-wallpaper chooser is opened instead, and a failure
                                // there is only logged.
                                try {
                                    startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 101);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else if (view == holder.downloadButton) {
                        // When no network is reported, the tap does nothing further.
                        if (WallpaperUtils.isNetworkAvailable(WallpaperActivity.this, true)) {
                            downloadWallpaper(position, new DownloadCallback() {
                                @Override
                                public void onDownloaded() {
                                    // This callback repeats the set-button logic after a
                                    // successful download. The captured wallpaper is the same
                                    // instance that onPostExecute updated, so it now returns local
                                    // file paths rather than URLs.
                                    WallpaperInfo wallpaperInfo = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE))
                                            .getWallpaperInfo();
                                    if (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(getPackageName()
                                            + ".wallpaper.LiveWallpaperService")) {
                                        ParallaxRenderer2.backPath = wallpaper.getBack();
                                        ParallaxRenderer2.midPath = wallpaper.getMiddle();
                                        ParallaxRenderer2.frontPath = wallpaper.getFront();
                                        ParallaxRenderer2.topPath = wallpaper.getTop();
                                        Intent intent = new Intent(WallpaperActivity.this, SetAsWallpaperActivity.class);
                                        startActivityForResult(intent, 102);
                                    } else {
                                        ParallaxRenderer.backPath = wallpaper.getBack();
                                        ParallaxRenderer.midPath = wallpaper.getMiddle();
                                        ParallaxRenderer.frontPath = wallpaper.getFront();
                                        ParallaxRenderer.overlayPath = wallpaper.getTop();
                                        try {
                                            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                                            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                                    new ComponentName(WallpaperActivity.this, LiveWallpaperService.class));
                                            startActivityForResult(intent, 101);
                                        } catch (Exception e) {
                                            try {
                                                startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 101);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            };
            // Listeners are reassigned on every bind so that a recycled row never keeps the
            // previous item's position or wallpaper.
            holder.setButton.setOnClickListener(listener);
            holder.downloadButton.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return wallpapers.size();
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {

            FrameLayout container;
            ImageView thumbnail;
            ImageView setButton;
            ImageView downloadButton;

            public ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.flA);
                thumbnail = itemView.findViewById(R.id.ivA);
                setButton = itemView.findViewById(R.id.ivB);
                downloadButton = itemView.findViewById(R.id.ivDownload);
                // Each cell is half the screen width minus 8 dp, and the thumbnail is 1.5 times
                // that tall using integer division. For example, with 1080 px and dpToPx(8) = 24,
                // width = 540 - 24 = 516 and height = 516 + 258 = 774.
                int width = (getResources().getDisplayMetrics().widthPixels / 2) - WallpaperUtils.dpToPx(8);
                thumbnail.getLayoutParams().height = width + (width / 2);
            }
        }
    }

    /**
     * Parses the catalog as an array of objects, each with folder_name and a data array of URLs. A
     * JSONException stops parsing at that entry but keeps the entries already added; sorting and
     * attaching the adapter still happen.
     */
    private void populateWallpapers(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                WallpaperInfo2 wallpaper = new WallpaperInfo2();
                wallpaper.setName(jsonObject.getString("folder_name"));
                JSONArray dataArray = jsonObject.getJSONArray("data");
                for (int j = 0; j < dataArray.length(); j++) {
                    String url = dataArray.getString(j);
                    // Each layer is picked by the URL's last path segment, compared
                    // case-insensitively; URLs with any other file name are ignored.
                    String fileName = url.substring(url.lastIndexOf('/') + 1);
                    if (fileName.equalsIgnoreCase("a.webp")) {
                        wallpaper.setBack(url);
                    } else if (fileName.equalsIgnoreCase("b.webp")) {
                        wallpaper.setMiddle(url);
                    } else if (fileName.equalsIgnoreCase("c.webp")) {
                        wallpaper.setFront(url);
                    } else if (fileName.equalsIgnoreCase("d.webp")) {
                        wallpaper.setTop(url);
                    } else if (fileName.equalsIgnoreCase("thumb.webp")) {
                        wallpaper.setThumb(url);
                    }
                }
                File downloadDir = new File(WallpaperUtils.dataDir, wallpaperFolder + "/" + wallpaper.getName());
                // Only wallpapers that are not yet on disk are added, because loadWallpapers
                // already listed the downloaded folders. Names that resolve outside the wallpaper
                // folder are skipped.
                if (isInsideWallpaperFolder(downloadDir) && !downloadDir.exists()) {
                    wallpapers.add(wallpaper);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sorting by name mixes local and remote entries into one order; it runs before the
        // adapter exists, so positions are stable from the first bind.
        Collections.sort(wallpapers, new Comparator<WallpaperInfo2>() {
            @Override
            public int compare(WallpaperInfo2 obj1, WallpaperInfo2 obj2) {
                return obj1.getName().compareTo(obj2.getName());
            }
        });
        recyclerView.setAdapter(new WallpaperActivity.WallpaperAdapter());
    }

    /**
     * Resolves both paths canonically and requires dir to lie strictly below the wallpaper folder.
     * For example, a name of "../other" resolves to dataDir/other, fails the prefix test and
     * returns false. Any IOException also counts as outside.
     */
    private boolean isInsideWallpaperFolder(File dir) {
        try {
            String base = new File(WallpaperUtils.dataDir, wallpaperFolder).getCanonicalPath();
            return dir.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the list in two steps: first the folders already on disk, then the remote catalog
     * added in populateWallpapers once the Retrofit callback runs on the main thread.
     */
    private void loadWallpapers() {
        wallpapers = new ArrayList<>();
        // requireNonNull throws if the wallpaper folder cannot be listed, for example when it does
        // not exist.
        for (File wallpaperDir : Objects.requireNonNull(new File(WallpaperUtils.dataDir, wallpaperFolder).listFiles())) {
            WallpaperInfo2 wallpaper = new WallpaperInfo2();
            wallpaper.setName(wallpaperDir.getName());
            // Local entries always get all five fixed file names, including front and top, whether
            // or not those files are present in the folder.
            wallpaper.setThumb(wallpaperDir.getAbsolutePath() + "/thumb.webp");
            wallpaper.setBack(wallpaperDir.getAbsolutePath() + "/a.webp");
            wallpaper.setMiddle(wallpaperDir.getAbsolutePath() + "/b.webp");
            wallpaper.setFront(wallpaperDir.getAbsolutePath() + "/c.webp");
            wallpaper.setTop(wallpaperDir.getAbsolutePath() + "/d.webp");
            wallpapers.add(wallpaper);
        }

        WallpaperUtils.showProgressDialog(this, null);
        RetrofitClient.getRetrofit().create(WallpaperApi.class)
                .fetchWallpapers("getmahadev")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        WallpaperUtils.hideProgressDialog();
                        // A response with no body falls back to the catalog JSON from
                        // WallpaperUtils, the same one used when the request fails outright.
                        String data = (response.body() == null) ?
                                WallpaperUtils.getWallpaperCatalogJson() : response.body();
                        populateWallpapers(data);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        WallpaperUtils.hideProgressDialog();
                        populateWallpapers(WallpaperUtils.getWallpaperCatalogJson());
                    }
                });
    }

    /**
     * Shared by the back and settings buttons; the interstitial is shown only after settings
     * opens, and only if one has finished loading.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) {
                    onBackPressed();
                } else if (v == settingButton) {
                    startActivity(new Intent(WallpaperActivity.this, SettingActivity.class));
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        };
    }

    /**
     * Persists the chosen layer paths only when setting succeeded, then clears every static path
     * whatever the outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 101 the result code is not used; success is judged by whether this app's
        // service is now the active live wallpaper.
        if (requestCode == 101) {
            WallpaperManager wallpaperManager = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            if (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(getPackageName()
                    + ".wallpaper.LiveWallpaperService")) {
                WallpaperUtils.setWallId(0);
                WallpaperUtils.setImg1(ParallaxRenderer.backPath);
                WallpaperUtils.setImg2(ParallaxRenderer.midPath);
                WallpaperUtils.setImg3(ParallaxRenderer.frontPath);
                WallpaperUtils.setImgEffect(ParallaxRenderer.overlayPath);
                Toast.makeText(this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            WallpaperUtils.setWallId(0);
            WallpaperUtils.setImg1(ParallaxRenderer2.backPath);
            WallpaperUtils.setImg2(ParallaxRenderer2.midPath);
            WallpaperUtils.setImg3(ParallaxRenderer2.frontPath);
            WallpaperUtils.setImgEffect(ParallaxRenderer2.topPath);
            Toast.makeText(this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
        }
        // Clearing happens after the paths are saved above. needsLayerReload is set so that
        // ParallaxRenderer picks up the layers again.
        ParallaxRenderer2.backPath = null;
        ParallaxRenderer2.midPath = null;
        ParallaxRenderer2.frontPath = null;
        ParallaxRenderer2.topPath = null;
        ParallaxRenderer.backPath = null;
        ParallaxRenderer.midPath = null;
        ParallaxRenderer.frontPath = null;
        ParallaxRenderer.overlayPath = null;
        ParallaxRenderer.needsLayerReload = true;
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the back press before the interstitial is shown, if one is
        // loaded.
        super.onBackPressed();
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        MobileAds.initialize(this, getString(R.string.shining_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        // The interstitial is loaded once here and, through the listener below, reloaded after
        // each close so that a new one is ready for the next show.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        backButton = findViewById(R.id.ivBack);
        settingButton = findViewById(R.id.ivSetting);

        recyclerView = findViewById(R.id.rcA);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        backButton.setOnClickListener(createClickListener());
        settingButton.setOnClickListener(createClickListener());

        // Must come after recyclerView and its layout manager are set, because populateWallpapers
        // attaches the adapter to it.
        loadWallpapers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called on the UI thread by onPostExecute, and only when every required file and every
     * defined optional layer exists.
     */
    private interface DownloadCallback {
        void onDownloaded();
    }

}
