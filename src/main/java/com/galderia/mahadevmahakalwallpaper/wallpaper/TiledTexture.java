/*
 * Uploads a bitmap as one GL texture or, when it exceeds the device's maximum texture size, as a
 * grid of tiles. It draws the bitmap as a quad on the z = 0 plane, spanning -1..1 vertically and
 * the picture's aspect horizontally. initProgram must run first with a GL context current, because
 * it compiles the shader every instance shares and reads the size limit the constructor tiles by.
 * draw recomputes each tile's corners into one reused buffer per call, and release deletes the
 * textures.
 */
package com.galderia.mahadevmahakalwallpaper.wallpaper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galderia.mahadevmahakalwallpaper.utils.GlUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

class TiledTexture {

    /**
     * Shared by every instance and set only by initProgram.
     */
    private static int programId;
    private static int positionLocation;
    private static int texCoordLocation;
    private static int mvpLocation;
    private static int textureLocation;

    private static int maxTextureSize;

    /**
     * draw writes only the x and y entries; the z entries stay 0, which places every quad at z =
     * 0.
     */
    private final float[] vertices = new float[18]; // 6 vertices, xyz per vertex

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private boolean loaded = false;

    private int tileCols = 1;
    private int tileRows = 1;
    private int imageWidth = 0;
    private int imageHeight = 0;

    private int[] textureIds;
    private int tileSize;

    /**
     * Splits the bitmap by the texture limit and recycles it, so the caller must not use it
     * afterwards; a null bitmap leaves it unloaded and draw does nothing. With a limit of 4096, an
     * image exactly 4096 tall gives 4096 / 4097 + 1 = 1 row. A 5000 px tall image gives 2 rows
     * with remainder 904: row 0 shifts to pixels 904..5000, the bottom of the picture, and row 1
     * is clipped to 0..904.
     */
    TiledTexture(Bitmap bitmap) {
        tileSize = maxTextureSize;
        if (bitmap == null) return;

        loaded = true;

        vertexBuffer = GlUtils.newFloatBuffer(vertices.length);
        texCoordBuffer = GlUtils.wrapFloatBuffer(quadTexCoords);

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        aspect = (float) imageWidth / imageHeight;

        int remainder = imageHeight % tileSize;
        tileCols = (imageWidth / (tileSize + 1)) + 1;
        tileRows = (imageHeight / (tileSize + 1)) + 1;

        textureIds = new int[tileCols * tileRows];

        if (tileCols == 1 && tileRows == 1) {
            textureIds[0] = GlUtils.loadTexture(bitmap);

        } else {
            // split the picture into tiles and upload each individually
            Rect tileBounds = new Rect();
            for (int r = 0; r < tileRows; r++) {
                for (int c = 0; c < tileCols; c++) {
                    tileBounds.set(c * tileSize, (tileRows - r - 1) * tileSize,
                            (c + 1) * tileSize, (tileRows - r) * tileSize);
                    if (remainder > 0)
                        tileBounds.offset(0, -tileSize + remainder);
                    // The last column and the top row are partial, as draw expects.
                    tileBounds.intersect(0, 0, imageWidth, imageHeight);
                    Bitmap tile = Bitmap.createBitmap(bitmap, tileBounds.left, tileBounds.top,
                            tileBounds.width(), tileBounds.height());
                    textureIds[r * tileCols + c] = GlUtils.loadTexture(tile);
                    tile.recycle();
                }
            }
        }

        // not needed anymore
        bitmap.recycle();
    }

    /**
     * The vertex shader applies the MVP matrix to each position and passes texture coordinates
     * through; the fragment shader samples the bound texture.
     */
    static void initProgram() {
        //@formatter:off
        final String vsIn =
                "uniform mat4 uMVPMatrix;"+
                "attribute vec4 aPosition;"+
                "attribute vec2 aTexCoords;"+
                "varying vec2 vTexCoords;"+
                "void main(){" +
                "  vTexCoords = aTexCoords;"+
                "  gl_Position = uMVPMatrix * aPosition;"+
                "}";

        final String fsIn =
                "precision mediump float;"+
                "uniform sampler2D uTexture;"+
                "varying vec2 vTexCoords;"+
                "void main(){"+
                "  gl_FragColor = texture2D(uTexture, vTexCoords);"+
                "}";

        final int vs = GlUtils.compileShader(GLES20.GL_VERTEX_SHADER, vsIn);
        final int fs = GlUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fsIn);
        programId = GlUtils.createProgram(vs, fs, null);

        positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "aTexCoords");
        mvpLocation = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(programId, "uTexture");

        int maxSize[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];
    }

    /**
     * textureIds is null when the bitmap was null, so there is nothing to delete.
     */
    void release() {
        if (textureIds != null) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            GlUtils.checkGlError("Destroy picture");
        }
    }

    /** The aspect ratio of the picture (width / height) */
    private float aspect;

    /** Texture coordinates of the two triangles of a tile */
    private static final float[] quadTexCoords = {
            0, 0,
            0, 1,
            1, 1,
            0, 0,
            1, 1,
            1, 0
    };

    /**
     * Draws each tile as two triangles with corners taken from its grid cell. y runs from -1 at
     * the bottom to 1 at the top, and min(..., 1) clips partial tiles: in the 5000 px example, row
     * 0 covers -1 to 0.638 and row 1 covers 0.638 to 1. x is multiplied by -aspect, so a one-tile
     * picture spans +aspect to -aspect, which the renderer's cameras at negative z, looking toward
     * +z, show left to right.
     */
    void draw(float[] mvpMatrix, int index) {
        if (!loaded) return;

        GLES20.glUseProgram(programId);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Strides of 12 and 8 bytes are three and two floats per vertex.
        GLES20.glVertexAttribPointer(
                positionLocation, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(textureLocation, 0); // GL_TEXTURE0
        GLES20.glVertexAttribPointer(
                texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLocation);
        for (int y = 0; y < tileRows; y++) {
            for (int x = 0; x < tileCols; x++) {
                // xy of the tile corners (-1 to 1)
                vertices[0] =
                        vertices[9] =
                                vertices[3] =
                                        -aspect * Math.min(-1f + (2f * x * tileSize) / imageWidth, 1f);
                vertices[10] =
                        vertices[16] =
                                vertices[1] =
                                        Math.min(-1f + 2f * (y + 1) * tileSize / imageHeight, 1f);
                vertices[15] =
                        vertices[12] =
                                vertices[6] =
                                        -aspect * Math.min(-1f + 2f * (x + 1) * tileSize / imageWidth, 1f);
                vertices[13] =
                        vertices[7] =
                                vertices[4] =
                                        Math.min(-1f + 2f * y * tileSize / imageHeight, 1f);

                // put advances the position to 18; rewinding lets GL read from the start and lets
                // the next tile's put fit.
                vertexBuffer.put(vertices);
                ((Buffer) vertexBuffer).position(0);

                GLES20.glBindTexture(
                        GLES20.GL_TEXTURE_2D, textureIds[y * tileCols + x]);
                GlUtils.checkGlError("glBindTexture");
                GLES20.glDrawArrays(
                        GLES20.GL_TRIANGLES, 0, vertices.length / 3);
            }
        }
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }
}
