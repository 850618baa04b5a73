/*
 * Returns fixed strings for three names and null for all others, rather than the device driver's
 * own strings.
 */
package se.valranor.pinball.common;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's GL renderer: glGetString names this stand-in (Robolectric's gives
 * null).
 */
@Implements(GLES20.class)
public class ShadowRenderer {
  @Implementation
  protected static String glGetString(int name) {
    switch (name) {
    case GLES20.GL_VENDOR:
      return "Stand-in";
    case GLES20.GL_RENDERER:
      return "Stand-in Renderer";
    case GLES20.GL_VERSION:
      return "OpenGL ES 2.0 stand-in";
    default:
      return null;
    }
  }
}
