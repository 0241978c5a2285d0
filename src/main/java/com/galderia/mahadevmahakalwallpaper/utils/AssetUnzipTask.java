package com.galderia.mahadevmahakalwallpaper.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a zip archive from assets into internal storage and extracts it there, showing a blocking
 * progress dialog during the work.
 */
public class AssetUnzipTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private String assetPath, password;
    private ProgressDialog progressDialog;
    private OnFinishedListener listener;

    public interface OnFinishedListener {
        void onFinished();
    }

    public AssetUnzipTask(Context context, String assetPath, String password, OnFinishedListener listener) {
        this.context = context;
        this.assetPath = assetPath;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Writes the stream to filesDir/assetName and closes both streams. Returns null on an
     * IOException, and the streams are closed in that case too.
     */
    private File copyStreamToFile(InputStream is, String assetName) {
        File file = new File(context.getFilesDir() + "/" + assetName);
        try (is; OutputStream output = new FileOutputStream(file)) {

            final byte[] buffer = new byte[1024];
            int size;

            // Stops at the first read that returns zero or fewer bytes.
            while ((size = is.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }

            return file;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    // Copies the archive from the assets into internal storage and extracts it there
    private boolean extractAsset(String assetName, String password, String dest) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inpStream = assetManager.open(assetName);
            // The copy is named after dest, which doInBackground passes as the asset path itself.
            // If this returns null, the zip constructor receives null.
            File archive = copyStreamToFile(inpStream, dest);
            try {
                ZipFile zipFile = new ZipFile(archive);

                // The password is applied only when the archive reports encryption.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password);
                }
                // Extracts into the root of internal storage, beside the copied archive.
                zipFile.extractAll(context.getFilesDir() + "/");

                return true;
            } catch (ZipException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return extractAsset(assetPath, password, assetPath);
    }

    @Override
    protected void onPostExecute(Boolean extracted) {
        super.onPostExecute(extracted);
        // The dialog created in onPreExecute is dismissed before the listener runs. The listener
        // is called on the UI thread, and only when the archive was extracted.
        progressDialog.dismiss();
        if (extracted) listener.onFinished();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait preparing page");
        // Not cancelable, so the user waits until the task completes.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
