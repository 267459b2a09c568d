/*
 * Reads a picture through the activity's content resolver and returns it turned by the quarter
 * turn its EXIF orientation tag records, using a matrix transform over the decoded pixels.
 */
package tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

    /**
     * Decodes the image and turns it upright by its EXIF orientation. The stream is opened twice:
     * once for the pixels and once for the EXIF data.
     */
    public static Bitmap getRotatedBitmap(Activity activity, Uri uri) throws IOException {
        InputStream inputStream = activity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();

        // Decoding has already read the first stream, so ExifInterface needs a fresh one from the
        // start of the image.
        inputStream = activity.getContentResolver().openInputStream(uri);
        ExifInterface exif = new ExifInterface(inputStream);
        inputStream.close();

        // A missing tag reads as ORIENTATION_NORMAL, which falls to the default branch.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        // A 90 or 270 turn swaps the sides: a 4000x3000 photo comes back 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
