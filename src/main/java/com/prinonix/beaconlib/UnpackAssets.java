/*
 * Copies the app's bundled www asset tree into a www folder under the app's private files
 * directory, on a background AsyncTask. copyFileOrDir walks the tree from the top down, making
 * each directory before copying its entries, and copyFile streams one asset to disk.
 */
package com.prinonix.beaconlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used internally to extract the bundled www assets
 * to an accessible directory on the android device.
 */
class UnpackAssets {
    /**
     * Each call starts a new task and returns before copying is done; files already at a target
     * path are overwritten.
     */
    public static void unpackAssets(final Context ctx) {
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... param) {
                AssetManager am = ctx.getAssets();

                String sourcePath = "www";
                String targetPath = ctx.getFilesDir().getPath()+"/www";

                Boolean retval = true;
                try {
                    copyFileOrDir(am, sourcePath, targetPath);
                } catch(IOException ex) {
                    retval = false;
                }
                return retval;
            }

            @Override
            protected void onPostExecute(Boolean result) {
            }
        }.execute("");
    }

    /**
     * AssetManager.list returns an empty array for a plain file, which is how a file is told apart
     * from a directory. An empty asset folder also takes that branch, and opening it as a file
     * then throws. For example, www/css/app.css is copied to the files directory's
     * www/css/app.css.
     */
    private static void copyFileOrDir(AssetManager am, String sourcePath, String targetPath) throws IOException {
        String assets[] = am.list(sourcePath);
        if(assets.length == 0) {
            copyFile(am, sourcePath, targetPath);
        } else {
            File dir = new File(targetPath);
            if(!dir.exists()) {
                // mkdir creates only one level, which is enough because the enclosing call has
                // already created the parent.
                dir.mkdir();
            }

            for (String asset : assets) {
                copyFileOrDir(am, sourcePath + "/" + asset, targetPath + "/" + asset);
            }
        }

    }

    private static void copyFile(AssetManager am, String sourcePath, String targetPath) throws IOException {
        InputStream in = am.open(sourcePath);

        try {
            OutputStream out = new FileOutputStream(targetPath);

            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
            } catch(IOException ex) {
                out.close();
                // target wasn't copied correctly, delete
                File file = new File(targetPath);
                file.delete();
                throw ex;
            }
        } finally {
            in.close();
        }
    }
}
