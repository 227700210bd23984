package com.cydarex.media.player.renderview;

/**
 * A filter of the render view: it renders into an output texture of the video's size.
 */
public interface IQkmTextureFilter {
    void setVars(String[] strs);

    void setVideoWH(int width, int height);

    int getUpdatedOuputTextureId();

    int getUpdatedOuputTextureWidth();

    int getUpdatedOuputTextureHeight();

    void releaseOutputTextureId();

    String getName();
}
