// Stand-in for the GaussianBlur library (com.vansuita.gaussianblur): blurs a bitmap in plain Java.
// The picture is first scaled down (area average) so its longer side is at most size(), then blurred
// with a separable gaussian kernel of the given radius; the result is a new ARGB_8888 Bitmap.
package com.vansuita.gaussianblur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * With the default size of 0, or when the longer side is already within size, the picture keeps
 * its size, and a radius of 0 or less skips the blur, giving an unblurred copy. A null source
 * gives null. For example, 800×600 with size 200 becomes 200×150 before blurring.
 */
public class GaussianBlur {

    private int size;
    private int radius = 10;

    private GaussianBlur() {}

    /**
     * The context is ignored here, whereas the real library uses it to set up its RenderScript
     * blur.
     */
    public static GaussianBlur with(Context context) {
        return new GaussianBlur();
    }

    public GaussianBlur size(int size) {
        this.size = size;
        return this;
    }

    public GaussianBlur radius(int radius) {
        this.radius = radius;
        return this;
    }

    public Bitmap render(Bitmap source) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int longer = Math.max(width, height);
        if (size > 0 && longer > size) {
            int newWidth = Math.max(1, Math.round(width * (float) size / longer));
            int newHeight = Math.max(1, Math.round(height * (float) size / longer));
            pixels = shrink(pixels, width, height, newWidth, newHeight);
            width = newWidth;
            height = newHeight;
        }
        if (radius > 0) {
            float[] kernel = kernel(radius);
            pixels = pass(pixels, width, height, kernel, true);
            pixels = pass(pixels, width, height, kernel, false);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** Gaussian weights for offsets -radius..radius, sigma = radius / 3, summing to 1. */
    private static float[] kernel(int radius) {
        float sigma = Math.max(radius / 3f, 0.5f);
        float[] kernel = new float[2 * radius + 1];
        float sum = 0f;
        for (int i = -radius; i <= radius; i++) {
            float weight = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            kernel[i + radius] = weight;
            sum += weight;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /** One direction of the blur; edge pixels are repeated past the border. */
    private static int[] pass(int[] in, int width, int height, float[] kernel, boolean horizontal) {
        int radius = kernel.length / 2;
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0f, r = 0f, g = 0f, b = 0f;
                for (int k = -radius; k <= radius; k++) {
                    int sx = horizontal ? clamp(x + k, width) : x;
                    int sy = horizontal ? y : clamp(y + k, height);
                    int color = in[sy * width + sx];
                    float weight = kernel[k + radius];
                    a += weight * (color >>> 24);
                    r += weight * ((color >> 16) & 0xff);
                    g += weight * ((color >> 8) & 0xff);
                    b += weight * (color & 0xff);
                }
                out[y * width + x] = (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
            }
        }
        return out;
    }

    /** Area-average downscale. */
    private static int[] shrink(int[] in, int width, int height, int newWidth, int newHeight) {
        int[] out = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int y0 = y * height / newHeight;
            int y1 = Math.max(y0 + 1, (y + 1) * height / newHeight);
            for (int x = 0; x < newWidth; x++) {
                int x0 = x * width / newWidth;
                int x1 = Math.max(x0 + 1, (x + 1) * width / newWidth);
                long a = 0, r = 0, g = 0, b = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int color = in[sy * width + sx];
                        a += color >>> 24;
                        r += (color >> 16) & 0xff;
                        g += (color >> 8) & 0xff;
                        b += color & 0xff;
                    }
                }
                long n = (long) (y1 - y0) * (x1 - x0);
                out[y * newWidth + x] = (int) ((a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n));
            }
        }
        return out;
    }

    private static int clamp(int value, int limit) {
        return value < 0 ? 0 : (value >= limit ? limit - 1 : value);
    }

    private static int channel(float value) {
        int v = Math.round(value);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
