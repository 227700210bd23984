/*
 * A single process-wide static switch, off by default, that any code may flip at runtime.
 */
package com.cydarex.media.player;

public class QkmPlayerView {
    /* 是否打开xysdk日志 */
    public static boolean XYSDKLOG = false;
}
