/*
 * Holds a grey image as one byte per pixel in row-major order. It is built either by converting an
 * Android Bitmap pixel by pixel or by wrapping an existing array. at does no range check, so
 * callers use inBounds before reading with at or isDark.
 */
package com.prinonix.beaconlib;

import android.graphics.Bitmap;

class ByteImage
{
    private byte[] rawData;
    int maskWidth;
    int maskHeight;

    ByteImage(Bitmap bitmap)
    {
        maskWidth = bitmap.getWidth();
        maskHeight = bitmap.getHeight();
        rawData = new byte[maskWidth * maskHeight];
        for(int y = 0; y < maskHeight; y++)
        {
            for(int x = 0; x < maskWidth; x++)
            {
                rawData[maskWidth * y + x] = greyScale(bitmap.getPixel(x, y));
            }
        }

    }

    ByteImage(byte[] data, int width, int height)
    {
        rawData = data;
        maskWidth = width;
        maskHeight = height;
    }

    /**
     * Averages red, green and blue and scales the result by alpha, so a fully transparent pixel
     * becomes 0. Averages above 127 wrap to negative bytes when cast.
     */
    private byte greyScale(int color)
    {
        float a = ((color >> 24) & 0xff) / 255.0f;
        float r = (color >> 16) & 0xff;
        float g = (color >> 8) & 0xff;
        float b = (color & 0xff);
        return (byte)((r + g + b) * a / 3.0f);
    }

    byte at(int x, int y)
    {
        return rawData[maskWidth * y + x];
    }

    /**
     * Relies on that wrap. Opaque white averages 255, which is stored as -1, so it is not dark.
     * Black, transparent pixels and any average up to 127 count as dark.
     */
    boolean isDark(int x, int y)
    {
        return at(x, y) >= 0;
    }
    boolean inBounds(int x, int y)
    {
        return x >= 0 && y >= 0 && x < maskWidth && y < maskHeight;
    }

}
