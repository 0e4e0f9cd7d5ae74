/*
 * Loads a mask image in the background and moves estimated floor locations onto its dark pixels.
 * The constructor starts an AsyncTask that decodes the image into a ByteImage from one of three
 * sources: a URL, a bundled asset or a drawable. Only that task's onPostExecute sets floorMask.
 * Until then, or for good if loading fails, maskLocation returns every location unchanged and
 * isLoadingMask reports true. Otherwise maskLocation converts a floor point to mask pixels with
 * maskScale and asks a fresh LocationMask for the nearest dark pixel, then converts the result
 * back to floor units.
 */
package com.prinonix.beaconlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class TBFloorMask {
    // Used to clip inferred locations to map walkable regions (e.g. corridors)
    private ByteImage floorMask = null;
    /**
     * toMask divides by this value and toFloor multiplies by it, so with 2.0 the floor point (10,
     * 7) maps to mask point (5, 3.5).
     */
    private double maskScale = 1.0;         // Scale factor convert floor pixel to mask pixel

    /*
    Walkable areas are the dark pixels of the mask image.

    Estimated locations that are inside a dark area are unchanged, otherwise the
    location is moved to the closest dark pixel.
    */

    public TBFloorMask(String url, final Context ctx) throws IOException {
        // Use AsyncTask to retrieve remote image in background
        // A string with a colon is taken as a URL with a scheme. Anything else is looked up as a
        // bundled asset, then as a drawable.
        if (url.contains(":")) {
            new AsyncTask<URL, String, ByteImage>() {
                @Override
                protected ByteImage doInBackground(URL... urls) {
                    ByteImage image = null;
                    try {
                        InputStream input = (InputStream) urls[0].getContent();
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        image = new ByteImage(bitmap);
                    } catch (Exception e) { return null; }
                    return image;
                }
                @Override
                protected void onPostExecute(ByteImage result) {
                    // onPostExecute runs on the main thread after doInBackground finishes, and it
                    // and its twin below are the only places floorMask is assigned.
                    floorMask = result;
                }
            }.execute(new URL(url));
        } else {
            new AsyncTask<String, String, ByteImage>() {
                @Override
                protected ByteImage doInBackground(String... params) {
                    String url = params[0];
                    // Asset names are resolved under the www folder of the app's assets, so
                    // "floor1.png" opens "www/floor1.png".
                    String assetPath = "www/" + url;
                    AssetManager am = ctx.getAssets();
                    ByteImage image;
                    try {
                        InputStream input = am.open(assetPath);
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        image = new ByteImage(bitmap);
                    } catch (IOException e) {        // Check for image as drawable resource
                        image = null;
                        // getIdentifier returns 0 when no drawable has this name, and then image
                        // stays null.
                        int resId = ctx.getResources().getIdentifier(url, "drawable", ctx.getPackageName());
                        if (resId != 0) {
                            try {
                                InputStream input = ctx.getResources().openRawResource(resId);
                                Bitmap bitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                image = new ByteImage(bitmap);
                            } catch (Resources.NotFoundException | IOException ee) {
                            }
                        }
                    }
                    return image;
                }

                @Override
                protected void onPostExecute(ByteImage result) {
                    floorMask = result;
                }
            }.execute(url);
        }

    }

    public XYPoint toMask(XYPoint p) { return new XYPoint(p.getX() / maskScale, p.getY() / maskScale); }
    public XYPoint toFloor(XYPoint p) {  return new XYPoint(p.getX() * maskScale, p.getY() * maskScale); }

    public XYPoint maskLocation(XYPoint loc) {
        // If location is inside mapped walkable area, then return loc, else nearest walkable point
        if (floorMask != null) {
            // Casting truncates toward zero, so mask point (5, 3.5) tests pixel (5, 3).
            XYPoint pt = toMask(loc);
            int x = (int) pt.getX();
            int y = (int) pt.getY();
            // A location that falls off the mask image is returned unmoved, as is one already on a
            // dark pixel.
            if (!floorMask.inBounds(x, y) || floorMask.isDark(x, y))
                return loc;
            // A new LocationMask is made on each call because its best distance and cell are
            // per-search state.
            LocationMask masker = new LocationMask(floorMask);
            // mask writes into and returns the point made by toMask, so the caller's loc object is
            // left as it was; if no dark pixel is found, that point comes back with its original
            // coordinates.
            loc = masker.mask(pt);
            loc = toFloor(loc);
        }
        return loc;
    }

    public ByteImage getFloorMask() {
        return floorMask;
    }
    public boolean isLoadingMask() { return floorMask == null; }
    public double getMaskScale() { return maskScale; }
    public void setMaskScale(double maskScale) { this.maskScale = maskScale; }

    /**
     * Finds the dark pixel nearest a start pixel by scanning square rings of growing radius around
     * it, keeping the smallest squared Euclidean distance so far in bestDist and its position in
     * cell.
     */
    class LocationMask {
        ByteImage image;
        private int x, y;
        private XYPoint cell;
        private int bestDist = 0;

        public LocationMask(ByteImage image) {
            this.image = image;
            // Start above any squared distance inside the image so the search can run
            bestDist = image.maskWidth * image.maskWidth + image.maskHeight * image.maskHeight + 1;
        }

        public void scanRow(int row, int start, int end) {
            for (int col = start; col <= end; col++)
                if (image.isDark(col, row)) {
                    // Squared distance avoids a square root, and strict less-than keeps the first
                    // pixel found on a tie: top row, then bottom row, then left and right columns.
                    int d = (col - x) * (col - x) + (row - y) * (row - y);
                    if (d < bestDist) {
                        bestDist = d;
                        cell.setX(col);
                        cell.setY(row);
                    }
                }
        }

        void scanColumn(int col, int start, int end) {
            // Both start and end are inclusive, as in scanRow.
            for (int row = start; row <= end; row++) {
                if (image.isDark(col, row)) {
                    int d = (col - x) * (col - x) + (y - row) * (y - row);
                    if (d < bestDist) {
                        bestDist = d;
                        cell.setX(col);
                        cell.setY(row);
                    }
                }
            }
        }

        public XYPoint mask(XYPoint pt) {
            // cell is the same object as pt, so the winning pixel is written into the point passed
            // in.
            cell = pt;
            x = (int) pt.getX();
            y = (int) pt.getY();
            if (!image.isDark(x, y)) {
                // Every pixel on ring r has a squared distance of at least r*r, so once r*r
                // exceeds bestDist no outer ring can be closer. Example: a dark pixel at offset
                // (1, 2) found on ring 2 gives bestDist 5, and ring 3 is skipped because 9 > 5.
                for (int r = 1; r * r <= bestDist; r++) {
                    int top = y - r, bottom = y + r;
                    int left = x - r, right = x + r;
                    // The search stops when the ring lies outside the image on all four sides,
                    // which also ends it when the image has no dark pixel.
                    if (top < 0 && bottom >= image.maskHeight && left < 0 && right >= image.maskWidth)
                        break;
                    // Each side is clamped to the image, and corners are scanned by both a row and
                    // a column, which changes nothing since only a strictly smaller distance
                    // replaces the best.
                    if (top >= 0)
                        scanRow(top, Math.max(0, left), Math.min(image.maskWidth - 1, right));
                    if (bottom < image.maskHeight)
                        scanRow(bottom, Math.max(0, left), Math.min(image.maskWidth - 1, right));
                    if (left >= 0)
                        scanColumn(left, Math.max(0, top), Math.min(bottom, image.maskHeight - 1));
                    if (right < image.maskWidth)
                        scanColumn(right, Math.max(0, top), Math.min(bottom, image.maskHeight - 1));
                }
            }
            return cell;
        }
    }

    private class ImageDownloader extends AsyncTask<URL, String, ByteImage> {
        @Override
        protected ByteImage doInBackground(URL... urls) {
            ByteImage image = null;
            try {
                InputStream input = (InputStream) urls[0].getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                image = new ByteImage(bitmap);
            } catch (Exception e) { return null; }
            return image;
        }
    }
}
