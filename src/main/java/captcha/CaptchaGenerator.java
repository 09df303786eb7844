/*
 * Makes picture challenges. Each createBitmap call draws a fresh random four-character code on a
 * light grey 200×70 bitmap, with varied colour, weight and height per character plus three random
 * lines. The code is remembered for getCode, and getInstance supplies one shared instance.
 */
package captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/** Draws a picture of a new random code on each createBitmap; getCode returns that code. */
public class CaptchaGenerator {
    /**
     * The set holds 55 characters; 0, 1, I, O, i, l and o do not appear.
     */
    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int WIDTH = 200, HEIGHT = 70, LENGTH = 4;
    private static CaptchaGenerator instance;

    private final Random random = new Random();
    /**
     * The code is empty until the first createBitmap and is replaced by each call, so getCode
     * matches only the latest picture.
     */
    private String code = "";

    public static synchronized CaptchaGenerator getInstance() {
        if (instance == null) instance = new CaptchaGenerator();
        return instance;
    }

    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(randomColor());
            paint.setFakeBoldText(random.nextBoolean());
            // Characters sit at x = 20, 65, 110 and 155, with a baseline between 50 and 59.
            canvas.drawText(String.valueOf(code.charAt(i)), 20 + i * 45, 50 + random.nextInt(10), paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Each channel stays below 160, darker than the 235 grey background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
