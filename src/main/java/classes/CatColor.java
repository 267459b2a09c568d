/*
 * Describes a coat color of an animal by localized names and one to four color strings, and
 * renders it as a square gradient bitmap. getColors parses the first colors_count strings.
 * generate_icon draws those colors as a diagonal gradient and stores the result in bitmap.
 */
package classes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.velbetra.adoptini.Settings;

public class CatColor {
    public int id;

    public Animal animal;
    public String arabic,english,french;


    public int colors_count;
    public String color_1, color_2, color_3, color_4;

    public int posts_assigned_to;


    public Bitmap bitmap;

    /**
     * colors_count must be 1 to 4 to stay inside str. A single color is returned twice, because a
     * LinearGradient given a color array needs at least two entries. For example, a count of 1
     * with color_1 "#FF0000" yields that red twice.
     */
    public int[] getColors() {
        int [] colors=new int[colors_count];

        String[] str = {this.color_1, this.color_2, this.color_3, this.color_4};

        for (int i=0;i< this.colors_count; i++) {
            colors[i] = Color.parseColor(str[i]);
        }
        if(colors_count == 1) {
            return new int[]{colors[0],colors[0]};
        }
        return colors;
    }




    public String get(){
        if(Settings.getLanguage().equals("ar"))
            return arabic;
        else if(Settings.getLanguage().equals("fr"))
            return french;
        else if(Settings.getLanguage().equals("en"))
            return english;

        return english;
    }

    public void generate_icon(int size){
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

            int [] colors=getColors();
            Paint paint = new Paint();

            // Positions are null, so the colors spread evenly from the top-left corner to the
            // bottom-right corner.
            Shader shader = new LinearGradient(0,0,(float) size, (float) size, colors, null, Shader.TileMode.MIRROR);
            paint.setShader(shader);
            RectF rect = new RectF(0,0,(float) size, (float) size);
            canvas.drawRect(rect, paint);



        this.bitmap = bitmap;
    }


}
