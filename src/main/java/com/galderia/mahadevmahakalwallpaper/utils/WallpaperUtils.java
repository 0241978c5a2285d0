package com.galderia.mahadevmahakalwallpaper.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.galderia.mahadevmahakalwallpaper.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state and helpers. The constructor fills the static fields; everything else is static.
 * Settings and the live wallpaper's layer paths live in the SharedPreferences named after the app,
 * the file LiveWallpaperService listens on.
 */
public class WallpaperUtils {
    public static File dataDir;
    public static int screenWidth, screenHeight;
    private static SharedPreferences prefs;
    private static ProgressDialog progressDialog;

    public WallpaperUtils(Context context) {
        dataDir = context.getFilesDir();
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    // ---------- settings ----------
    public static boolean isBatterySaver() {
        return prefs.getBoolean("batterySaver", false);
    }

    public static void setBatterySaver(boolean value) {
        prefs.edit().putBoolean("batterySaver", value).apply();
    }

    public static boolean isScrolling() {
        return prefs.getBoolean("scrolling", false);
    }

    public static void setScrolling(boolean value) {
        prefs.edit().putBoolean("scrolling", value).apply();
    }

    public static boolean isInvertAxis() {
        return prefs.getBoolean("invertAxis", false);
    }

    public static void setInvertAxis(boolean value) {
        prefs.edit().putBoolean("invertAxis", value).apply();
    }

    public static boolean isZoomOut() {
        return prefs.getBoolean("zoomOut", false);
    }

    public static void setZoomOut(boolean value) {
        prefs.edit().putBoolean("zoomOut", value).apply();
    }

    public static boolean isAutoMove() {
        return prefs.getBoolean("autoMove", false);
    }

    public static void setAutoMove(boolean value) {
        prefs.edit().putBoolean("autoMove", value).apply();
    }

    public static boolean isDoubleTap() {
        return prefs.getBoolean("doubleTap", false);
    }

    public static void setDoubleTap(boolean value) {
        prefs.edit().putBoolean("doubleTap", value).apply();
    }

    public static int getEffectStrengthPer() {
        return prefs.getInt("effectStrengthPer", 50);
    }

    public static void setEffectStrengthPer(int value) {
        prefs.edit().putInt("effectStrengthPer", value).apply();
    }

    /** Defaults to the strength SettingActivity would store for the default percentage. */
    public static int getEffectStrength() {
        return prefs.getInt("effectStrength", (int) mapRange(100, getEffectStrengthPer(), 35.0F, 10.0F));
    }

    public static void setEffectStrength(int value) {
        prefs.edit().putInt("effectStrength", value).apply();
    }

    public static boolean isPopup() {
        return prefs.getBoolean("popup", false);
    }

    public static void setPopup(boolean value) {
        prefs.edit().putBoolean("popup", value).apply();
    }

    // ---------- the live wallpaper ----------
    public static int getWallId() {
        return prefs.getInt("wallId", 0);
    }

    public static void setWallId(int id) {
        prefs.edit().putInt("wallId", id).apply();
    }

    public static void setImg1(String path) {
        prefs.edit().putString("img1", path).apply();
    }

    public static void setImg2(String path) {
        prefs.edit().putString("img2", path).apply();
    }

    public static void setImg3(String path) {
        prefs.edit().putString("img3", path).apply();
    }

    public static void setImgEffect(String path) {
        prefs.edit().putString("imgEffect", path).apply();
    }

    public static String getImg1() {
        return getImg("img1", "a.webp");
    }

    public static String getImg2() {
        return getImg("img2", "b.webp");
    }

    public static String getImg3() {
        return getImg("img3", "c.webp");
    }

    public static String getImgEffect() {
        return getImg("imgEffect", "d.webp");
    }

    /**
     * Every caller stores the wall id together with the four layer paths; a layer the wallpaper
     * lacks is stored as the caller holds it, "" from AddEditWallpaperActivity and
     * MyWallpaperActivity. So while no wall id is stored, no wallpaper was ever set, and the layer
     * comes from the first folder in dataDir/wallpaper by name, bundled or downloaded.
     */
    private static String getImg(String key, String layerFile) {
        if (prefs.contains("wallId")) {
            return prefs.getString(key, null);
        }
        File[] wallpapers = listSorted(new File(dataDir, "wallpaper"));
        return wallpapers.length == 0 ? null : new File(wallpapers[0], layerFile).getAbsolutePath();
    }

    // ---------- bundled answers, used when the server fails ----------
    /** The server's catalog shape, listing every folder in dataDir/wallpaper. */
    public static String getWallpaperCatalogJson() {
        List<JSONObject> folders = new ArrayList<>();
        for (File dir : listSorted(new File(dataDir, "wallpaper"))) {
            Map<String, Object> folder = new HashMap<>();
            folder.put("folder_name", dir.getName());
            folder.put("data", listUrls("wallpaper/" + dir.getName()));
            folders.add(new JSONObject(folder));
        }
        return new JSONArray(folders).toString();
    }

    public static String getPack1Json() { return getPackJson("p1"); }
    public static String getPack2Json() { return getPackJson("p2"); }
    public static String getPack3Json() { return getPackJson("p3"); }

    private static String getPackJson(String folder) {
        return new JSONObject(Collections.singletonMap(folder, listUrls(folder))).toString();
    }

    /**
     * URLs of the files in dataDir/folder at the same relative path under the server's base URL.
     * The file names are kept unencoded, as the callers compare them with the local files.
     */
    private static JSONArray listUrls(String folder) {
        String baseUrl = RetrofitClient.getRetrofit().baseUrl().toString();
        List<String> urls = new ArrayList<>();
        for (File file : listSorted(new File(dataDir, folder))) {
            urls.add(baseUrl + folder + "/" + file.getName());
        }
        return new JSONArray(urls);
    }

    private static File[] listSorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    // ---------- UI ----------
    public static void showProgressDialog(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static boolean isNetworkAvailable(Context context, boolean showToast) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        if (!available && showToast) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
        }
        return available;
    }

    /** True when every permission is already granted; otherwise asks for them and returns false. */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /** Shown after "don't ask again": the permission can only be granted in the app's settings. */
    public static void showPermissionDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Permission Required");
        builder.setMessage("This permission is needed to select an image. Please allow it in the app settings.");
        builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    private static int getSystemDimen(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // ---------- bitmaps and files ----------
    public static Bitmap loadBitmap(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** The file path behind a file or media store Uri, or null when it has none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Turns the bitmap upright according to the Exif orientation of the image behind the Uri. */
    public static Bitmap correctOrientation(Context context, Bitmap bitmap, Uri uri) throws IOException {
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90.0f);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180.0f);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270.0f);
            default:
                return bitmap;
        }
    }

    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Scales keeping the aspect ratio so that the result covers width x height; one side matches
     * and the other is at least as large. Callers centre it and crop the overflow.
     */
    public static Bitmap scaleToCover(Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Deletes everything inside the folder, keeping the folder itself. */
    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    /**
     * Maps value in 0..max linearly onto from..to; SettingActivity turns 0..100 % into 35..10,
     * so 50 % gives 22.5.
     */
    public static float mapRange(int max, int value, float from, float to) {
        return from + (to - from) * value / max;
    }

    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String encodeSpaces(String url) {
        return url.replace(" ", "%20");
    }
}
