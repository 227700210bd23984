/*
 * Tests the blur filter's Gaussian kernel math, its kernel cache, the base filter's output-texture
 * lifecycle and the shader sources. Everything runs under Robolectric with a GLES20 shadow that
 * records two calls: texture deletions and the last float array uploaded with glUniform1fv. The
 * tests read those records to see what the filters did. That state is static, so a test that
 * depends on it clears it first. The shader test also starts an external glslangValidator process,
 * so that tool must be on the PATH.
 */
package com.cydarex.media.player.renderview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Robolectric's GLES20 (no GPU here), which also records deleted textures and the blur weights sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlurFilterTest.RecordingGLES20.class)
public class BlurFilterTest {

    /**
     * Overrides only these two GL calls and inherits everything else from ShadowGLES20. Both
     * records are static and live as long as the class does.
     */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        static final List<Integer> deleted = new ArrayList<>();
        static float[] weights;

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            // Records only textures[offset], whatever n is.
            deleted.add(textures[offset]);
        }

        @Implementation
        protected static void glUniform1fv(int location, int count, float[] v, int offset) {
            // Keeps a reference to the caller's array, not a copy, and ignores count and offset,
            // so the tests compare the whole array. Its length is the kernel size.
            weights = v;
        }
    }

    /**
     * The smallest concrete subclass: it supplies just a name, so the base class's texture
     * handling can be tested without any blur.
     */
    private static class PlainFilter extends QkmBaseTextureFilter {
        @Override
        public String getName() {
            return "plain";
        }
    }

    @Test
    public void gaussianKernelsAreNormalized() {
        // The expected weights are a normalised e^(-x²/2σ²) for radius 1 and sigma 1. The raw
        // values are 0.6065, 1 and 0.6065, which sum to 2.2131 and divide down to 0.274, 0.452 and
        // 0.274.
        float[] kernel = QkmTexture2DBlurFilter.getBlur1DArray(QkmTexture2DBlurFilter.get1DKernalData(1, 1));
        assertArrayEquals(new float[]{0.274f, 0.452f, 0.274f}, kernel, 0.001f);

        // Radius 2 gives a 5×5 grid of 25 weights, which must still sum to 1.
        float[] kernel2D = QkmTexture2DBlurFilter.getBlur2DArray(QkmTexture2DBlurFilter.get2DKernalData(2, 1.5f));
        float sum = 0;
        for (float weight : kernel2D) sum += weight;
        assertEquals(25, kernel2D.length);
        assertEquals(1f, sum, 0.0001f);
    }

    @Test
    public void blurFilterRebuildsItsKernelOnlyWhenRadiusOrSigmaChange() {
        QkmTexture2DBlurFilter filter = new QkmTexture2DBlurFilter(false, true, null);
        filter.updateRadiusAndSigma(1, 1);
        // The same radius and sigma again should not rebuild the kernel. The log count below
        // expects two rebuild lines from these three calls.
        filter.updateRadiusAndSigma(1, 1);
        // Applying the filter uploads the weights through glUniform1fv, which the shadow captures.
        filter.applyFilter(1, 640, 360, new float[16], 2);
        assertArrayEquals(new float[]{0.274f, 0.452f, 0.274f}, RecordingGLES20.weights, 0.001f);
        filter.updateRadiusAndSigma(3, 1);
        filter.applyFilter(1, 640, 360, new float[16], 2);
        // Radius 3 gives 2·3+1 = 7 weights.
        assertEquals(7, RecordingGLES20.weights.length);
        assertEquals(2, ShadowLog.getLogsForTag("QkmTexture-2DBlur").stream()
                .filter(item -> item.msg.startsWith("updateRadiusAndSigma")).count());
    }

    @Test
    public void baseFilterMakesItsOutputTextureAnewOnlyForANewSize() {
        // The list is static and shared, so earlier tests' deletions must not leak into this one.
        RecordingGLES20.deleted.clear();
        PlainFilter filter = new PlainFilter();
        filter.setVideoWH(640, 360);
        int first = filter.getUpdatedOuputTextureId();
        // Same size again: the same id must come back and nothing may be deleted.
        filter.setVideoWH(640, 360);
        assertEquals(first, filter.getUpdatedOuputTextureId());
        assertTrue(RecordingGLES20.deleted.isEmpty());

        // A new size must create a new texture, delete the old one and report the new dimensions.
        filter.setVideoWH(320, 180);
        int second = filter.getUpdatedOuputTextureId();
        assertNotEquals(first, second);
        assertEquals(320, filter.getUpdatedOuputTextureWidth());
        assertEquals(180, filter.getUpdatedOuputTextureHeight());
        filter.releaseOutputTextureId();
        // After release the id reads -1.
        assertEquals(-1, filter.getUpdatedOuputTextureId());
        // Deletion order: the first texture when resized, the second on release.
        assertEquals(List.of(first, second), RecordingGLES20.deleted);
    }

    /** Debian's glslangValidator checks each shader as GLSL ES 1.00; each declares what the filter sets, with its type. */
    @Test
    public void shadersAreValidGlslEsAndDeclareWhatTheFilterSets() throws Exception {
        // The declarations are comma-separated. The array one stops at the bracket so its size is
        // not pinned.
        String blurUniforms = "uniform float aBlurParamArray[,uniform int aBlurArrayCount;,uniform int aTextureWidth;,"
                + "uniform int aTextureHeight;,uniform int aBlurDirection;";
        // Each row holds the file extension, the source and the declarations it must contain.
        // glslangValidator picks the shader stage from the .vert or .frag extension.
        String[][] shaders = {
                {"vert", QkmGLUtils.base_vertex_shader, "attribute vec4 aPosition;,attribute vec4 aTextureCoordinate;,uniform mat4 uTextureMatrix;"},
                {"frag", QkmGLUtils.blur_fragment_shader_t2d, "uniform sampler2D uTextureSampler;," + blurUniforms},
                {"frag", QkmGLUtils.blur_fragment_shader_oes, "uniform samplerExternalOES uTextureSampler;," + blurUniforms}};
        for (String[] shader : shaders) {
            File file = File.createTempFile("shader", "." + shader[0]);
            Files.writeString(file.toPath(), shader[1]);
            // stderr is merged into stdout so a failure shows the validator's full output as the
            // assertion message.
            Process validator = new ProcessBuilder("glslangValidator", file.getPath()).redirectErrorStream(true).start();
            String output = new String(validator.getInputStream().readAllBytes());
            assertEquals(output, 0, validator.waitFor());
            for (String declaration : shader[2].split(",")) {
                // This is a plain text search, so each declaration must appear with exactly this
                // spacing.
                assertTrue(declaration, shader[1].contains(declaration));
            }
        }
    }
}
