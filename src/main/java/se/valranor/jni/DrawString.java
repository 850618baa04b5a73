/*
 * Renders text into a bitmap with a shared static Paint and copies it into the currently bound
 * OpenGL 2D texture at a given position. drawStringToTexture sizes the bitmap from the widest line
 * and the line count, clamps it to the given limits and returns the drawn width and height packed
 * into one long. Typeface, colour and size set on the Paint persist from one call to the next.
 */
package se.valranor.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class DrawString {
	static Paint paint = new Paint();
  static {
	  paint.setTextAlign(Paint.Align.LEFT);
	  paint.setColor(Color.WHITE);
	  paint.setAntiAlias(true);
	  paint.setTypeface(Typeface.MONOSPACE);
  }

  public static long drawStringToTexture(int format, int type, String text,
                                    String font, int fontSize, int color,
                                    int center, int x, int y, int limitWidth, int limitHeight) {

	  paint.setColor(color);
	  paint.setTextSize(fontSize);

	  // An empty font name or "monospace" selects monospace; "HelveticaNeue-Bold" selects
	  // sans-serif, bold only from size 30 up.
	  if (font.length() == 0 || font.equals("monospace")) {
		  paint.setTypeface(Typeface.MONOSPACE);
	  } else {
		  if (font.equals("HelveticaNeue-Bold")) {
		      paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, fontSize >= 30 ? Typeface.BOLD : Typeface.NORMAL));
		  } else {
			  // Other fonts keep the current typeface
		  }
	  }
		
      // split drops trailing empty strings, so text of only line breaks yields no lines and a
      // height of 0, while empty text yields one empty line of width 0.
      String[] lines = text.split("\n");

      // Compute the size.
      int max_width = 0;
      for (String line: lines) {
          int w = (int)Math.ceil(paint.measureText(line));
          max_width = Math.max(max_width, w);
      }
      // Line height is the font's full extent rounded up; e.g. ascent -22.4 and descent 5.6 give
      // 28, so three lines need 84 pixels.
      int line_h = (int)Math.ceil(paint.descent() - paint.ascent());
      int text_h = line_h*lines.length;
      
      // Choose the bitmap config
      Bitmap.Config cfg;
      // RGB_565 is used only for GL_RGB with the 5-6-5 type; every other combination is drawn as
      // ARGB_8888.
      if (format == GLES20.GL_RGB && type == GLES20.GL_UNSIGNED_SHORT_5_6_5) {
          cfg = Bitmap.Config.RGB_565;
      } else {
          cfg = Bitmap.Config.ARGB_8888;
      }
      
      // Prevent too large textures
      if (max_width > limitWidth) {
    	  Log.e("nena", String.format("WARNING drawString width(%d) > limitWidth(%d)", max_width, limitWidth));
    	  max_width = limitWidth;
      }
      if (text_h > limitHeight) {
    	  Log.e("nena", String.format("WARNING drawString text_h(%d) > limitHeight(%d)", text_h, limitHeight));
    	  text_h = limitHeight;
      }
      
      // An empty text, or one of line breaks only, has nothing to draw or upload.
      if (max_width == 0 || text_h == 0) {
    	  // Width goes in the high 32 bits and height in the low 32, e.g. 120 by 84 returns (120
    	  // << 32) | 84; both are zero or positive, so the OR cannot spill into the width.
    	  return ((long)max_width<<32)|text_h;
      }

      // Draw
      Bitmap bitmap = Bitmap.createBitmap(max_width, text_h, cfg);
      Canvas canvas = new Canvas(bitmap);

      // The first baseline sits at minus the ascent so the top line starts at row 0; lines beyond
      // a clamped height fall outside the bitmap.
      float ty = -paint.ascent();
      for (int i = 0; i < lines.length; i++) {
    	  canvas.drawText(lines[i], 0, ty, paint);
          ty += line_h;
      }

      if (center==1) {
    	  // Centring shifts the origin by half the spare space within the limits, e.g. limitWidth
    	  // 256 and width 100 add 78 to x.
    	  x = x+(limitWidth-max_width)/2;
    	  y = y+(limitHeight-text_h)/2;
      }

      // Needs a current GL context on this thread with the target texture bound to GL_TEXTURE_2D;
      // mip level 0 is written.
      GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, format, type);
      return ((long)max_width<<32)|text_h;
  }
}
