/*
 * Draws a circular code around a profile picture and reads one back from a camera image.
 * generateqrcode turns each id digit into four bits with id_tobinary. It puts a dot for every 1
 * bit at 40 positions, 9 degrees apart, on the outermost of four rings on a 1000x1000 canvas
 * centred at (500,500). The three inner rings carry a fixed pattern and strings from
 * Tools.randomnumbersstring, and four markers sit on the diagonals. readBit samples the same 40
 * outer positions on a rescaled grayscale copy of a picture and decodes the dark/light pattern
 * with binary_toid. The draw helpers rely on the canvas and paint fields that generateqrcode and
 * readBit set up.
 */
package com.velbetra.adoptini;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import tools.Tools;

public class ProfileQR {

    /**
     * Lookup pairs between digits and their five-symbol Morse codes, used by idtomorse and
     * morsetoid.
     */
    Dictionary<String,String> nums_morse ;
    Dictionary<String,String> morse_nums ;

    /**
     * Four-bit codes for the digits 0 to 9, plus 'x' mapped to 1111, which generateqrcode uses to
     * force four set bits in a row on a ring.
     */
    Dictionary<String,String> nums_to_binary ;
    Dictionary<String,String> binary_to_nums ;
    Bitmap logo;

    /**
     * Paints and canvas are fields rather than locals because the draw helpers read them;
     * generateqrcode and readBit each replace circle_paint with their own settings.
     */
    Paint circle_paint,circle_paint2,marker_paint;
    Bitmap mask;
    int profilesize =400;


    Canvas canvas,maskcanvas;
    /**
     * Ring radii in pixels: with profilesize 400 they come to 343, 309, 275 and 241, so adjacent
     * rings are 34 apart and the innermost clears the 200-pixel profile radius by 41.
     */
    int radius1 = profilesize/2+75 + 68;
    int radius2 = profilesize/2+75  + 34;
    int radius3 = profilesize/2+75 ;
    int radius4 = profilesize/2+75 - 34;

    public ProfileQR (){
        nums_morse = new Hashtable<>();
        nums_morse.put("0","-----");
        nums_morse.put("1",".----");
        nums_morse.put("2","..---");
        nums_morse.put("3","...--");
        nums_morse.put("4","....-");
        nums_morse.put("5",".....");
        nums_morse.put("6","-....");
        nums_morse.put("7","--...");
        nums_morse.put("8","---..");
        nums_morse.put("9","----.");

        morse_nums = new Hashtable<>();
        morse_nums.put("-----","0");
        morse_nums.put(".----","1");
        morse_nums.put("..---","2");
        morse_nums.put("...--","3");
        morse_nums.put("....-","4");
        morse_nums.put(".....","5");
        morse_nums.put("-....","6");
        morse_nums.put("--...","7");
        morse_nums.put("---..","8");
        morse_nums.put("----.","9");


        nums_to_binary = new Hashtable<>();
        nums_to_binary.put("0","0000");
        nums_to_binary.put("1","0001");
        nums_to_binary.put("2","0010");
        nums_to_binary.put("3","0011");
        nums_to_binary.put("4","0100");
        nums_to_binary.put("5","0101");
        nums_to_binary.put("6","0110");
        nums_to_binary.put("7","0111");
        nums_to_binary.put("8","1000");
        nums_to_binary.put("9","1001");
        nums_to_binary.put("x","1111");


        binary_to_nums = new Hashtable<>();
        binary_to_nums.put("0000","0");
        binary_to_nums.put("0001","1");
        binary_to_nums.put("0010","2");
        binary_to_nums.put("0011","3");
        binary_to_nums.put("0100","4");
        binary_to_nums.put("0101","5");
        binary_to_nums.put("0110","6");
        binary_to_nums.put("0111","7");
        binary_to_nums.put("1000","8");
        binary_to_nums.put("1001","9");
        binary_to_nums.put("1111","x");

    }

    /**
     * Joins the Morse code of each character with single spaces, e.g. "12" gives ".---- ..---"; a
     * character outside 0 to 9 has no entry, so Hashtable.get returns null and the text "null" is
     * appended.
     */
    String idtomorse(String id){
        char[] numbers = id.toCharArray();
        String morse="";
        for(int i = 0 ; i < numbers.length ; i++){
            morse += nums_morse.get(""+numbers[i]);
            if(i < numbers.length-1){
                morse += " " ;
            }
        }
        return morse;
    }

    /**
     * Reverses idtomorse by splitting on single spaces; any piece without an entry, including the
     * one empty piece that an empty input splits into, adds "null" to the id.
     */
    String morsetoid(String morse){
        String[] morsenumbers = morse.split(" ");
        String id = "";
        for(int i =0 ; i < morsenumbers.length;i++){
            id = id + morse_nums.get(morsenumbers[i]);
        }
        return id;
    }

    /**
     * Concatenates four bits per character, so a 10-digit id becomes 40 bits, one per ring
     * position in generateqrcode; e.g. "x2" gives "11110010".
     */
    String id_tobinary(String id){
        char[] numbers = id.toCharArray();
        String binary="";
        for(int i = 0 ; i < numbers.length ; i++){
            binary += nums_to_binary.get(""+numbers[i]);
        }
        return binary;
    }

    /**
     * Bits are looked up four at a time in binary_to_nums. A collected group is converted when the
     * next bit arrives, and the last group after the loop.
     */
    String binary_toid(String binary){
        String id="";

        String tmpbin="";
        int num=0 ;
        String usednums = "";

        for(int i =0 ; i < binary.length();i++){

            if (num==4){
                id+=binary_to_nums.get(tmpbin);
                usednums +=tmpbin+", ";
                tmpbin="";
                num=0;
            }

            tmpbin +=binary.charAt(i);
            num++;
        }
        // A trailing group shorter than four bits is dropped: for "000100" the loop converts
        // "0001" when the fifth bit arrives, ends with num at 2 and returns "1". Codes not in the
        // table, such as 1010, add "null".
        if (num==4){
            id+=binary_to_nums.get(tmpbin);
        }
        return id;
    }

    /**
     * Desaturates first; postConcat then applies the fixed contrast matrix after it, so the
     * contrast step works on gray values.
     */
    private ColorMatrix getColorMatrix() {

        ColorMatrix cm = new ColorMatrix();
        // 0 indicates completely black and white (not colored), 1 would indicate the original image
        cm.setSaturation(0);

        ColorMatrix contrast = new ColorMatrix( new float[] {
                255,0,0,1,-32640,
                0,255,0,1,-32640,
                0,0,255,1,-32640,
                0,0,0,1,0
        });

        cm.postConcat(contrast);
        return cm;
    }
    /**
     * Needs generateqrcode to have set canvas first; the colour is forced to white so every dot is
     * opaque in the mask, and the visible colour comes later from the gradient.
     */
    public void drawcircle(int posx ,int posy,int radius){

        circle_paint.setColor(Color.WHITE);
        canvas.drawCircle(posx,posy,radius,circle_paint);

    }
    /**
     * Uses circle_paint2, which readBit creates, together with the canvas that generateqrcode
     * sets.
     */
    public void drawcircle2(int posx ,int posy,int radius){

        canvas.drawCircle(posx,posy,radius,circle_paint2);

    }
    /**
     * A filled dot of the first radius plus a ring of the second radius, drawn with the 10-pixel
     * stroke paint; both are white in the mask.
     */
    public void drawmarker(int posx ,int posy,int radius,int radius2){

        marker_paint.setColor(Color.WHITE);
        circle_paint.setColor(Color.WHITE);
        canvas.drawCircle(posx,posy,radius,circle_paint);
        canvas.drawCircle(posx,posy,radius2,marker_paint);

    }

    /**
     * Returns a 1000x1000 bitmap: dots are drawn white on a transparent mask, and the mask cuts
     * out a diagonal gradient between the two theme colours. The profile picture, scaled to
     * profilesize, and the logo on a gradient disc are then drawn on top.
     */
    public Bitmap generateqrcode(Context c, String id,Bitmap profile){

        logo = BitmapFactory.decodeResource(c.getResources(),
                R.drawable.logo_trans);

        int color_qrcode1= c.getResources().getColor(R.color.color_qr_1);
        int color_qrcode2= c.getResources().getColor(R.color.color_qr_2);

        circle_paint = new Paint();
        circle_paint.setStyle(Paint.Style.FILL);
        circle_paint.setColor(color_qrcode1);
        marker_paint = new Paint();
        marker_paint.setStyle(Paint.Style.STROKE);
        marker_paint.setStrokeWidth(10);
        marker_paint.setColor(color_qrcode1);
        Bitmap mask = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.TRANSPARENT);

        Bitmap gradient_bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);

        // The gradient runs from color_qr_2 at the top-left to color_qr_1 at the bottom-right;
        // gradient_paint is reused for the logo disc, which therefore takes the gradient colour at
        // that spot.
        LinearGradient shader = new LinearGradient(0, 0, 1000, 1000,
                new int[]{color_qrcode2,color_qrcode1},
                null, Shader.TileMode.CLAMP);

        Canvas canvasBmp = new Canvas(gradient_bitmap);
        Paint gradient_paint = new Paint();
        gradient_paint.setShader(shader);
        canvasBmp.drawRect(0, 0, 1000, 1000, gradient_paint);
        canvas= new Canvas(mask);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        String firstpart ="";
        String lastpart ="";
        String firstpart_part1 ="";
        String firstpart_part2 ="";
        if(id.length()>6){
            firstpart =  id.substring(0,5);
            lastpart = id.substring(6,id.length()-1);
        }
        // Only binaryid, built from the real id, goes on the outer ring that readBit samples; the
        // three inner rings use the fixed and generated strings assigned at the end of this block.
        String binaryid = id_tobinary(id);
        firstpart_part1 = id_tobinary(id);
        firstpart_part2 = id_tobinary(id);
        String lastpart_part1 = id_tobinary(id);
        String lastpart_part2 = id_tobinary(id);
        // In the fixed pattern every x becomes 1111 and every 0 becomes 0000, giving a 40-bit
        // string.
        firstpart_part1 = id_tobinary("x0xx0x0xx0");
        lastpart_part1 = id_tobinary(Tools.randomnumbersstring(10));
        lastpart_part2 = id_tobinary(Tools.randomnumbersstring(10));
        // num counts the bits in the current four-bit group and group numbers the group, so bits 0
        // to 3 are group 0, bits 4 to 7 are group 1, and so on.
        int num=0 ;
        int group =0 ;


        // Groups 1, 4, 6 and 9 get no inner-ring dots, which leaves gaps in the three inner rings;
        // the outer ring is drawn regardless of group.
        ArrayList<Integer> skipred_group = new ArrayList<Integer>(){{
            add(1);

            add(4);

            add(6);

            add(9);
        }};
        // 40 steps of 9 degrees cover the full circle; angle starts at -18, and readBit uses the
        // same start so its samples line up with these dots.
        for(int i =0 ; i < 360 ; i+=9){
            int angle = i-18;

            int x1 = (int) Math.floor(radius1 *Math.cos(angle * 3.1415926535 / 180));
            int y1 = (int) Math.floor(radius1 *Math.sin(angle * 3.1415926535 / 180));

            int x2 = (int) Math.floor(radius2 *Math.cos(angle * 3.1415926535 / 180));
            int y2 = (int) Math.floor(radius2 *Math.sin(angle * 3.1415926535 / 180));

            int x3 = (int) Math.floor(radius3 *Math.cos(angle * 3.1415926535 / 180));
            int y3 = (int) Math.floor(radius3 *Math.sin(angle * 3.1415926535 / 180));

            int x4 = (int) Math.floor(radius4 *Math.cos(angle * 3.1415926535 / 180));
            int y4 = (int) Math.floor(radius4 *Math.sin(angle * 3.1415926535 / 180));
            // Stops once every bit of binaryid is drawn, so an id shorter than 10 digits leaves
            // the rest of the circle empty, and a longer one is cut at 40 bits.
            if(binaryid.length() <= i/9){
                break;
            }
            // The counter wraps before the bit is drawn, so the fifth bit moves num from 4 back to
            // 1 and group from 0 to 1.
            if (num==4){
                group++;
                num=0;
            }
            num++;
            circle_paint.setColor(color_qrcode1);

            if( !skipred_group.contains(group)) {
                if (firstpart_part1.charAt(i / 9) == '1') {
                    drawcircle(500 + x2, 500 + y2, 12);
                    // When this bit and the previous one are both 1, dots every 0.2 degrees are
                    // stamped from angle+9 down to just above angle, turning separate dots into a
                    // continuous arc.
                    if(i/9>0 && firstpart_part1.charAt(i/9) == '1' && firstpart_part1.charAt(i/9-1) == '1'){
                        for(float l= (angle+9);l> angle ;l-=0.2){
                            x2 = (int) Math.floor(radius2 *Math.cos(l * 3.1415926535 / 180));
                            y2 = (int) Math.floor(radius2 *Math.sin(l * 3.1415926535 / 180));
                            drawcircle(500 + x2, 500 + y2, 12);
                        }
                    }
                }

                if (lastpart_part1.charAt(i / 9) == '1') {
                    drawcircle(500 + x3, 500 + y3, 12);
                    if(i/9>0 && lastpart_part1.charAt(i/9) == '1' && lastpart_part1.charAt(i/9-1) == '1'){
                        for(float l= (angle+9);l> angle ;l-=0.2){
                            x3 = (int) Math.floor(radius3 *Math.cos(l * 3.1415926535 / 180));
                            y3 = (int) Math.floor(radius3 *Math.sin(l * 3.1415926535 / 180));
                            drawcircle(500 + x3, 500 + y3, 12);
                        }
                    }
                }

                if (lastpart_part2.charAt(i / 9) == '1') {
                    drawcircle(500 + x4, 500 + y4, 12);
                    if(i/9>0 && lastpart_part2.charAt(i/9) == '1' && lastpart_part2.charAt(i/9-1) == '1'){
                        for(float l= (angle+9);l> angle ;l-=0.2){
                            x4 = (int) Math.floor(radius4 *Math.cos(l * 3.1415926535 / 180));
                            y4 = (int) Math.floor(radius4 *Math.sin(l * 3.1415926535 / 180));
                            drawcircle(500 + x4, 500 + y4, 12);
                        }
                    }
                }

            }

            // The outer ring encodes the id itself and is the only ring readBit samples.
            if (binaryid.charAt(i/9) == '1') {
                drawcircle(500 + x1, 500 + y1, 12);
                if(i/9>0 && binaryid.charAt(i/9) == '1' && binaryid.charAt(i/9-1) == '1'){
                    for(float l= (angle+9);l> angle ;l-=0.2){
                        x1 = (int) Math.floor(radius1 *Math.cos(l * 3.1415926535 / 180));
                        y1 = (int) Math.floor(radius1 *Math.sin(l * 3.1415926535 / 180));
                        drawcircle(500 + x1, 500 + y1, 12);
                    }
                }
            }



        }

        circle_paint.setColor(color_qrcode1);


        // Markers go at 45, 135, 225 and 315 degrees on radius3; at 45 degrees floor(275·cos 45°)
        // = 194, so the first marker lands at (694,694).
        int angle =  45;
        int x1 = (int) Math.floor(radius3 * Math.cos(angle * 3.1415926535 / 180));
        int y1 = (int) Math.floor(radius3 * Math.sin(angle * 3.1415926535 / 180));
        int finalx = x1+500;
        int finaly = y1+500;
        drawmarker(finalx,finaly,12 ,40);

        Log.e("marker posL ","marker pos: "+finalx +" -- "+ finaly);
        angle =  135;
        x1 = (int) Math.floor(radius3 * Math.cos(angle * 3.1415926535 / 180));
        y1 = (int) Math.floor(radius3 * Math.sin(angle * 3.1415926535 / 180));
        drawmarker(500+x1,500+y1,12 ,40);

        angle =  225;
        x1 = (int) Math.floor(radius3 * Math.cos(angle * 3.1415926535 / 180));
        y1 = (int) Math.floor(radius3 * Math.sin(angle * 3.1415926535 / 180));
        drawmarker(500+x1,500+y1,12 ,40);

        angle =  315;
        x1 = (int) Math.floor(radius3 * Math.cos(angle * 3.1415926535 / 180));
        y1 = (int) Math.floor(radius3 * Math.sin(angle * 3.1415926535 / 180));
        drawmarker(500+x1,500+y1,12 ,40);

        Log.e("readcode","generated binary : "+binaryid +", translates to: "+id);

        // keep the gradient only where the mask has been drawn
        Bitmap masked_gradient = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(masked_gradient);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(gradient_bitmap, 0,0, null);
        mCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);

        Bitmap resultBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(resultBitmap);
        Paint alphapaint = new Paint();

        mCanvas.drawBitmap(masked_gradient,0,0,alphapaint);

        // offset is 500-200 = 300, so the 400-pixel profile covers 300 to 700 on both axes and
        // sits inside the innermost ring at 241.
        int offset= (500-profilesize/2);
        Bitmap scaledprofile = Bitmap.createScaledBitmap(profile,profilesize,profilesize,false);
        Paint pro_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mCanvas.drawBitmap(scaledprofile,offset,offset,pro_paint);


        // logo_offset is 200-110 = 90: a 60-radius gradient disc is centred at (590,590), and the
        // 80x80 logo is drawn from (550,550), so it is centred on that disc.
        int logo_offset= (profilesize/2 -110);
        mCanvas.drawCircle(500+logo_offset,500+logo_offset,50+10,gradient_paint);
        // The logo field is rescaled from the resource freshly decoded at the start of each call.
        logo= Bitmap.createScaledBitmap(logo,80,80,false);
        Paint logop = new Paint(Paint.FILTER_BITMAP_FLAG);
        mCanvas.drawBitmap(logo,500+(logo_offset-40), 500+(logo_offset-40), logop);
        return resultBitmap;

    }
    /**
     * Result of one read: the grayscale bitmap with blue sample dots, the raw bit string with its
     * decoded id, and a replica annotated with rings.
     */
    public class  Scan{
        Bitmap bitmap;
        String result ;
        String resultid;
        Bitmap replica;
    }
    /**
     * Resamples the picture to 1000x1000 so the generator's coordinates apply, then grays it and
     * samples the 40 outer-ring positions; the samples match only when the code is centred and
     * fills the frame as generated.
     */
    public Scan readBit( Bitmap firstpass2) {

        Scan scan = new Scan();
        // A fresh ProfileQR supplies the decoding tables; the ring radii come from this instance.
        ProfileQR p = new ProfileQR();

        int width = firstpass2.getWidth();
        double height = Math.floor(firstpass2.getHeight() / (width / 1000.0F));

        Matrix matrix = new Matrix();

        // An identity Matrix with filtering on, so this call only copies the bitmap.
        Bitmap firstpass1 = Bitmap.createBitmap(firstpass2, 0, 0, firstpass2.getWidth(),
                firstpass2.getHeight(), matrix, true);


        // negative height flips the image vertically
        firstpass2 = Bitmap.createScaledBitmap(firstpass1,1000, -1000, false);

        // desaturate in place
        Canvas c = new Canvas(firstpass2);

        ColorMatrix cmInvert = new ColorMatrix();

        cmInvert.setSaturation(0);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cmInvert));

        c.drawBitmap(firstpass2, 0, 0, paint);
        firstpass1 = firstpass2;

        Bitmap replica = Bitmap.createBitmap(firstpass1, 0, 0, firstpass1.getWidth(), firstpass1.getHeight());
        scan.replica = replica;

        Canvas canvas = new Canvas(replica);
        // These replace the paints generateqrcode set up, so a drawcircle call made after readBit,
        // without a new generateqrcode, uses the yellow stroke paint.
        circle_paint2 = new Paint();
        circle_paint2.setStyle(Paint.Style.FILL);
        circle_paint2.setColor(Color.BLUE);

        circle_paint = new Paint();
        circle_paint.setStyle(Paint.Style.STROKE);
        circle_paint.setStrokeWidth(4);
        circle_paint.setColor(Color.YELLOW);

        String result = "";
        for (int i = 0; i < 360; i += 9) {
            int angle = i - 18;

            int x1 = (int) Math.floor(radius1 * Math.cos(angle * 3.1415926535 / 180));
            int y1 = (int) Math.floor(radius1 * Math.sin(angle * 3.1415926535 / 180));

            int xx = 500 + x1;
            int yy = 500 + y1;
            float pv = checkPixel(xx, yy, firstpass1);

            // Dark counts as 1: a sample averaging 0.3 reads 1, a white background at 1.0 reads 0.
            // Yellow rings mark 1s and cyan rings mark 0s on the replica.
            if ( pv<0.6F){

                result += "1";
                circle_paint.setColor(Color.YELLOW);
                canvas.drawCircle(xx, yy, 15, circle_paint);
            }else{
                result += "0";
                circle_paint.setColor(Color.CYAN);
                canvas.drawCircle(xx, yy, 15, circle_paint);
            }
            // c draws on firstpass2, which is the same object as firstpass1, so these blue dots
            // end up in scan.bitmap.
            c.drawCircle(xx, yy, 5, circle_paint2);
        }

        // 40 samples give ten four-bit groups, decoded into up to ten characters.
        scan.resultid = p.binary_toid(result);
        scan.result = "(" + result + " => " + scan.resultid + ")";
        scan.bitmap = firstpass1;
        return scan;

    }

    /**
     * Averages the HSV value (brightness, 0 to 1) of the 2x2 block x-1..x, y-1..y, since both
     * loops run from -1 to 0; count ends at 4.
     */
    float checkPixel(int x, int y,Bitmap bit){
      float p =0 ;

      int count = 0 ;
      for(int dx = -1 ; dx<1;dx++) {
          for (int dy = -1; dy < 1; dy++) {
              int pixel = bit.getPixel(x+dx, y+dy);

              float[] hsv = new float[3];
              Color.colorToHSV(pixel, hsv);
              p+=hsv[2];
              count++;
          }
      }
        return p / count;
   }
}
