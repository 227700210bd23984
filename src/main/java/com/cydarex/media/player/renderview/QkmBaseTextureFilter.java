/*
 * Gives texture filters a shared output texture that follows the video size. setVideoWH deletes
 * the texture and creates a new one whenever the width or height changes. The getters expose its
 * id and size, and releaseOutputTextureId frees it. An id of -1 means no texture exists.
 */
package com.cydarex.media.player.renderview;

import com.cydarex.media.player.utils.QkmLog;

public abstract class QkmBaseTextureFilter implements IQkmTextureFilter {
    private static final String TAG = "QkmTexture-base";

    /* 输出视频分辨率宽高 */
    private int mOutputTextureWidth = -1;
    private int mOutputTextureHeight = -1;
    /* 当前输出TextureId */
    private int mOutputTextureId = -1;

    @Override
    public void setVars(String[] strs) {
    }

    @Override
    public void setVideoWH(int width, int height) {
        // Calls with an unchanged size keep the existing texture and allocate nothing.
        if ((mOutputTextureWidth != width) || (mOutputTextureHeight != height)) {
            if (mOutputTextureId >= 0) {
                QkmGLUtils.deleteTextureObject(mOutputTextureId);
            }
            mOutputTextureWidth = width;
            mOutputTextureHeight = height;
            mOutputTextureId = QkmGLUtils.createTextureObject(mOutputTextureWidth, mOutputTextureHeight);

            QkmLog.i(TAG, getName()
                    + ": setVideoWH: " + mOutputTextureWidth + "x" + mOutputTextureHeight);
        }
    }

    @Override
    public int getUpdatedOuputTextureId() {
        return mOutputTextureId;
    }

    @Override
    public int getUpdatedOuputTextureWidth() {
        return mOutputTextureWidth;
    }

    @Override
    public int getUpdatedOuputTextureHeight() {
        return mOutputTextureHeight;
    }

    @Override
    public void releaseOutputTextureId() {
        if (mOutputTextureId >= 0) {
            QkmGLUtils.deleteTextureObject(mOutputTextureId);
            mOutputTextureId = -1;
        }
    }

    /**
     * Clamps n to [min, max]; for example fallIn(1.5f, 0f, 1f) returns 1f and fallIn(-2f, 0f, 1f)
     * returns 0f.
     */
    public float fallIn(final float n, float min, float max) {
        if (n > max) {
            return max;
        }

        if (n < min) {
            return min;
        }

        return n;
    }
}
