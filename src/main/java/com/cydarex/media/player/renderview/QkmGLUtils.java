/*
 * Helpers for GLES 2.0 code running on a thread with a current GL context: an empty RGBA texture
 * to render into, its release, and shader sources for a one-dimensional blur. The blur fragment
 * body is shared and prefixed with a sampler declaration for either a regular 2D texture or an
 * external OES texture. Both variants pair with base_vertex_shader through vTextureCoord.
 */
package com.cydarex.media.player.renderview;

import android.opengl.GLES20;

public class QkmGLUtils {

    /**
     * A GL_TEXTURE_2D RGBA texture of the given size with no data, for rendering into.
     */
    public static int createTextureObject(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Null data allocates storage without uploading pixels, at 4 bytes per texel, so 1280x720
        // takes 3,686,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinding keeps later texture calls on this thread from changing the new texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    public static void deleteTextureObject(int textureId) {
        // GL ignores 0 and any name that is not a texture here.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public static final String base_vertex_shader =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoordinate;\n" +
            "uniform mat4 uTextureMatrix;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTextureMatrix * aTextureCoordinate).xy;\n" +
            "}\n";

    /* 一维高斯模糊: the weighted sum of aBlurArrayCount texels (64 at most, radius 31) along x (0) or y (1) */
    private static final String blur_fragment_main =
            "uniform float aBlurParamArray[64];\n" +
            "uniform int aBlurArrayCount;\n" +
            "uniform int aTextureWidth;\n" +
            "uniform int aTextureHeight;\n" +
            "uniform int aBlurDirection;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    vec2 texelStep = aBlurDirection == 0 ? vec2(1.0 / float(aTextureWidth), 0.0)\n" +
            "                                         : vec2(0.0, 1.0 / float(aTextureHeight));\n" +
            "    float radius = float(aBlurArrayCount - 1) / 2.0;\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = 0; i < 64; i++) {\n" +
            "        if (i >= aBlurArrayCount) break;\n" +
            "        sum += texture2D(uTextureSampler, vTextureCoord + (float(i) - radius) * texelStep) * aBlurParamArray[i];\n" +
            "    }\n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    /**
     * The shared body uses uTextureSampler without declaring it, so each variant supplies it. The
     * weights are summed as given, so they must add to 1 to keep brightness. A count of 5 gives
     * radius 2 and samples at -2 to 2 texels.
     */
    public static final String blur_fragment_shader_t2d =
            "precision mediump float;\n" +
            "uniform sampler2D uTextureSampler;\n" + blur_fragment_main;

    /**
     * GLSL ES requires the #extension line before any other code, so it comes first.
     */
    public static final String blur_fragment_shader_oes =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTextureSampler;\n" + blur_fragment_main;
}
