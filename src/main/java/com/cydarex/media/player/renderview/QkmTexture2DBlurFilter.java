/*
 * Blurs an input texture along one axis into a caller-supplied 2D output texture using a Gaussian
 * kernel. The constructor compiles the shared vertex shader with the OES or plain 2D blur fragment
 * shader and links them. It builds the normalized 1D kernel and creates one framebuffer. These
 * steps issue GL calls, so a GL context must be current on the constructing thread. applyFilter
 * attaches the output texture to that framebuffer and draws a full-screen quad. It samples the
 * input and passes the kernel weights, their count, the scaled size and the blur direction as
 * uniforms. release deletes the GL objects.
 */
package com.cydarex.media.player.renderview;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class QkmTexture2DBlurFilter {

    private static final String TAG = "QkmTexture-2DBlur";

    private int vertexShader = -1;
    private int fragmentShader = -1;
    private int mShaderProgram = -1; //用于生成目标纹理
    /* 顶点矩阵数据 */
    private static final float[] vertexData = {
            1f, 1f,
            1f, 1f, //right top
            -1f, 1f,
            0f, 1f, //left top
            -1f, -1f,
            0f, 0f, //left bottom
            1f, 1f,
            1f, 1f, //right top
            -1f, -1f,
            0f, 0f, //left bottom
            1f, -1f,
            1f, 0f  //right bottom
    };

    public static final String POSITION_ATTRIBUTE = "aPosition";
    private int aPositionLocation = -1;
    public static final String TEXTURE_COORD_ATTRIBUTE = "aTextureCoordinate";
    private int aTextureCoordLocation = -1;

    public static final String TEXTURE_MATRIX_UNIFORM = "uTextureMatrix";
    private int uTextureMatrixLocation = -1;
    public static final String TEXTURE_SAMPLER_UNIFORM = "uTextureSampler";
    private int uTextureSamplerLocation = -1;

    public static final String aBlurParamArray_UNIFORM = "aBlurParamArray";
    private int aBlurParamArrayLocation = -1;
    public static final String aBlurArrayCount_UNIFORM = "aBlurArrayCount";
    private int aBlurArrayCountLocation = -1;
    public static final String aTextureWidth_UNIFORM = "aTextureWidth";
    private int aTextureWidthLocation = -1;
    public static final String aTextureHeight_UNIFORM = "aTextureHeight";
    private int aTextureHeightLocation = -1;
    public static final String aBlurDirection_UNIFORM = "aBlurDirection";
    private int aBlurDirectionLocation = -1;

    /* 1D blur array */
    private float[] m1DBlurArray = null;
    /**
     * Assigning these public fields directly does not rebuild m1DBlurArray; only the constructor
     * and updateRadiusAndSigma compute the kernel from them.
     */
    public int blurRadius = 12;
    public float blurSigma = 12;
    private Context mContext;

    /**
     * These factors scale only the width and height sent to the shader, not the size of the output
     * texture; 1.0 passes the size through unchanged.
     */
    private float mWidthFactor = 1.0f;
    private float mHeightFactor = 1.0f;

    private int mFrameBuffer = -1;
    private FloatBuffer mBuffer;
    private boolean mIsTextureOES;

    /**
     * Sent to the shader as-is: 1 when built with vertical true, otherwise 0.
     */
    private int mBlurDirection;

    /**
     * @param isOES 是否为OES格式
     */
    public QkmTexture2DBlurFilter(boolean isOES, boolean vertical, Context context) {
        mContext = context;
        mIsTextureOES = isOES;

        if (vertical) {
            mBlurDirection = 1;
        } else {
            mBlurDirection = 0;
        }

        // init buffer
        mBuffer = createBuffer(vertexData);

        vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, QkmGLUtils.base_vertex_shader);
        if (mIsTextureOES) {
            fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, QkmGLUtils.blur_fragment_shader_oes);
        } else {
            fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, QkmGLUtils.blur_fragment_shader_t2d);
        }
        mShaderProgram = linkProgram(vertexShader, fragmentShader);

        /* 一维高斯核心数据 */
        float[] gaussianKernel = get1DKernalData(blurRadius, blurSigma);
        // normalize
        m1DBlurArray = getBlur1DArray(gaussianKernel);
        // Logs every normalized weight, 25 values with the default radius of 12.
        Log.i(TAG, "m1DBlurArray len = " + m1DBlurArray.length);
        for (int i = 0; i < m1DBlurArray.length; i++) {
            Log.i(TAG, " " + m1DBlurArray[i]);
        }

        /* 创建一个FBO */
        int[] fbos = new int[1];
        // One framebuffer is made here and reused by every applyFilter call until release deletes
        // it.
        GLES20.glGenFramebuffers(1, fbos, 0);
        mFrameBuffer = fbos[0];
        Log.i(TAG, "mFrameBuffer: " + mFrameBuffer);
    }

    public void updateRadiusAndSigma(int radius, int sigma) {
        // The int sigma is compared with the float field, so calls with the same pair skip
        // rebuilding the kernel.
        if ((this.blurRadius == radius) &&
                (this.blurSigma == sigma)) {
            return;
        }

        this.blurRadius = radius;
        this.blurSigma = sigma;

        Log.i(TAG, "updateRadiusAndSigma: " + this.blurRadius + ", " + this.blurSigma);

        /* 一维高斯核心数据 */
        float[] gaussianKernel = get1DKernalData(blurRadius, blurSigma);
        // normalize
        m1DBlurArray = getBlur1DArray(gaussianKernel);
        Log.i(TAG, "m1DBlurArray len = " + m1DBlurArray.length);
    }

    /**
     * 更新输出缩放比例
     *
     * @param widthFactor  宽度比列
     * @param heightfactor 高度比列
     */
    public void updateWHFactor(float widthFactor, float heightfactor) {
        if ((mWidthFactor != widthFactor) ||
                (mHeightFactor != heightfactor)) {

            mWidthFactor = widthFactor;
            mHeightFactor = heightfactor;

            Log.i(TAG, "updateWHFactor: " + mWidthFactor + ", " + mHeightFactor);
        }
    }

    /**
     * Returns 2 * radius + 1 samples of exp(-x²/2σ²)/(σ√2π) for x from -radius to radius. For
     * radius 1 and sigma 1 this gives about 0.242, 0.399, 0.242. A sigma of 0 divides zero by zero
     * and yields NaN weights.
     */
    public static float[] get1DKernalData(int radius, float sigma) {
        float twoSigmaSquared = 2.0f * sigma * sigma;
        float normalizer = sigma * (float) Math.sqrt(2.0 * Math.PI);
        float[] array = new float[2 * radius + 1];
        int n = 0;
        for (int x = -radius; x <= radius; x++) {
            array[n++] = (float) Math.exp(-(x * x) / twoSigmaSquared) / normalizer;
        }
        return array;
    }

    /**
     * 归一化高斯矩阵，使矩阵权重归1
     */
    public static float[] getBlur1DArray(float[] array) {
        // Divides each weight by the total so they sum to 1. For 0.242, 0.399, 0.242 (sum 0.883)
        // the result is about 0.274, 0.452, 0.274. The input is left unchanged, and an empty array
        // returns an empty array.
        float sum = 0;
        int N = array.length;
        for (int i = 0; i < N; i++) {
            sum += array[i];
        }
        float[] arrayT = new float[N];
        for (int i = 0; i < N; i++) {
            arrayT[i] = array[i] / sum;
        }
        return arrayT;
    }

    /**
     * 获得高斯模糊数据
     */
    public static float[][] get2DKernalData(int radius, float sigma) {
        // The 2D form of the same Gaussian, with constant π·2σ², indexed [x + radius][y + radius].
        int width = 2 * radius + 1;
        float twoSigmaSquared = 2.0f * sigma * sigma;
        float normalizer = (float) Math.PI * twoSigmaSquared;
        float[][] array = new float[width][width];
        int n = 0;
        int m = 0;
        // Row n follows x and column m follows y; m is reset after each row.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                array[n][m++] = (float) Math.exp(-(x * x + y * y) / twoSigmaSquared) / normalizer;
            }
            n++;
            m = 0;
        }
        return array;
    }


    /**
     * Reads the array as square with size array.length. It prints each raw weight to standard
     * output and also rewrites the input array with the normalized values. It returns those values
     * flattened row by row into one array.
     */
    public static float[] getBlur2DArray(float[][] array) {
        float sum = 0;
        int N = array.length;
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                sum += array[i][j];
                System.out.print("\t" + array[i][j]);
            }
        }
        float[] arrayT = new float[N * N];
        int id = 0;
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                array[i][j] = array[i][j] / sum;
                arrayT[id++] = array[i][j];
            }
        }
        return arrayT;
    }


    public FloatBuffer createBuffer(float[] vertexData) {
        // Vertex data needs a direct buffer in native byte order, at 4 bytes per float. The
        // position is reset to 0 after the put so readers start at the first float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(vertexData, 0, vertexData.length).position(0);
        return buffer;
    }


    public int loadShader(int type, String shaderCode) {
        // Throws when GL cannot create a shader object, and the message includes the current
        // glGetError code. The shader source is compiled but not checked here.
        int shader = GLES20.glCreateShader(type);

        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
        } else {
            throw new RuntimeException("Create Shader Failed!" + GLES20.glGetError());
        }
        return shader;
    }

    public int linkProgram(int vertexShader, int fragmentShader) {
        // The linked program is also made current, and applyFilter binds it again before drawing.
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            GLES20.glUseProgram(program);
        } else {
            throw new RuntimeException("Create Program Failed!" + GLES20.glGetError());
        }
        return program;
    }

    /**
     * Deletes the program, both shaders and the FBO; it needs the GL context the filter was built in.
     */
    public void release() {
        GLES20.glDeleteProgram(mShaderProgram);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
    }

    public void applyFilter(
            int textureId, int textureWidth, int textureHeight, float[] textureMatrix,
            int outputTextureId) {

        /* Use shader program */
        GLES20.glUseProgram(mShaderProgram);

        /* bind FBO */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        // The output texture is bound only while it is attached as colour attachment 0, then
        // unbound. Drawing therefore writes into the caller's texture, which must already have
        // storage.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTextureId);
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                outputTextureId,
                0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // An incomplete framebuffer is only logged, and drawing still goes ahead.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "bind FBO failed！, status: " + status);
        }

        /* get location */
        aPositionLocation = GLES20.glGetAttribLocation(mShaderProgram, POSITION_ATTRIBUTE);
        aTextureCoordLocation = GLES20.glGetAttribLocation(mShaderProgram, TEXTURE_COORD_ATTRIBUTE);
        uTextureMatrixLocation = GLES20.glGetUniformLocation(mShaderProgram, TEXTURE_MATRIX_UNIFORM);
        uTextureSamplerLocation = GLES20.glGetUniformLocation(mShaderProgram, TEXTURE_SAMPLER_UNIFORM);

        // Locations are looked up again on every call. A name the linked program lacks yields -1,
        // and GL ignores uniform calls made with location -1.
        aBlurParamArrayLocation = GLES20.glGetUniformLocation(mShaderProgram, aBlurParamArray_UNIFORM);
        aBlurArrayCountLocation = GLES20.glGetUniformLocation(mShaderProgram, aBlurArrayCount_UNIFORM);
        aTextureWidthLocation = GLES20.glGetUniformLocation(mShaderProgram, aTextureWidth_UNIFORM);
        aTextureHeightLocation = GLES20.glGetUniformLocation(mShaderProgram, aTextureHeight_UNIFORM);

        aBlurDirectionLocation = GLES20.glGetUniformLocation(mShaderProgram, aBlurDirection_UNIFORM);

        /* set sampler */
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The binding target must match the fragment shader chosen at construction: external OES
        // or plain 2D. The sampler uniform is pointed at texture unit 0.
        if (mIsTextureOES) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        GLES20.glUniform1i(uTextureSamplerLocation, 0);

        /* set transform matrix */
        GLES20.glUniformMatrix4fv(uTextureMatrixLocation, 1, false, textureMatrix, 0);

        // The scaled sizes are truncated to int; for example 1080 with a factor of 0.333 gives
        // 359.64, sent as 359.
        int width = (int) (textureWidth * mWidthFactor);
        int height = (int) (textureHeight * mHeightFactor);

        /* set blur param */
        GLES20.glUniform1fv(aBlurParamArrayLocation, m1DBlurArray.length, m1DBlurArray, 0);
        // The count is sent along with the weights, so the shader learns the kernel length, which
        // changes when the radius changes.
        GLES20.glUniform1i(aBlurArrayCountLocation, m1DBlurArray.length);
        GLES20.glUniform1i(aTextureWidthLocation, width);
        GLES20.glUniform1i(aTextureHeightLocation, height);

        GLES20.glUniform1i(aBlurDirectionLocation, mBlurDirection);

        /* apply draw !*/
        if (null != mBuffer) {
            // Both attributes read the same buffer with a stride of 16 bytes. Position starts at
            // float 0 and the texture coordinate at float 2.
            mBuffer.position(0);
            GLES20.glEnableVertexAttribArray(aPositionLocation);
            GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 16, mBuffer);

            mBuffer.position(2);
            GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
            GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 16, mBuffer);

            // Six vertices draw the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        /*unbind texture*/
        if (mIsTextureOES) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // The attribute arrays are disabled again so that later draws with other programs do not
        // read this buffer.
        GLES20.glDisableVertexAttribArray(aPositionLocation);
        GLES20.glDisableVertexAttribArray(aTextureCoordLocation);

        /*解绑FBO*/
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
