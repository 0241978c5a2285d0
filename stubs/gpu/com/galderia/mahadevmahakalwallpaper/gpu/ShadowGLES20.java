/*
 * Stand-in for the GPU (a device), used by the tests and the start: a Robolectric shadow of
 * GLES20. Robolectric's own shadow, extended here, already hands out increasing nonzero names
 * for textures, shaders and programs and reports every compile and link as successful; this one
 * adds the texture size limit that TiledTexture reads to cut its tiles. Every other GL call stays
 * inert. src/test/resources/robolectric.properties registers it for every test and the start.
 */
package com.galderia.mahadevmahakalwallpaper.gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20
        extends org.robolectric.shadows.ShadowGLES20 {

    /** The GL_MAX_TEXTURE_SIZE of common phone GPUs. */
    public static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
