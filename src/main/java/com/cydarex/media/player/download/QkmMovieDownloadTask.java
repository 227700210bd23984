/*
 * Tracks the state of one native download of a video URL and turns the numeric events it reports
 * into listener callbacks. receiveEventId maps each event id to a state change, progress, speed or
 * error. State changes pass through didChangeToState, which updates _taskState under _taskStateObj
 * and reports only real changes. Each report is posted as a Message, with a MovieDownloadTaskEvent
 * ordinal in what, to a handler on the main Looper, so the listener runs on the main thread. start
 * and stop read the same state to decide whether to call into IjkMediaPlayer.
 */
package com.cydarex.media.player.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class QkmMovieDownloadTask
{
    public interface DownloadTaskListener
    {
        public abstract void onDownloadEvent(MovieDownloadTaskEvent event, long para1, long para2) ;
    }

    public static enum MovieDownloadTaskEvent
    {
        Waiting, Started, Finished, Error, Progress ,KBps
    }

    enum IJKMovieDownloadTaskState
    {
        None, Waiting, Started, Finished,
    }

    /**
     * Turns msg.what back into an event through values()[ordinal], so every sender must use
     * MovieDownloadTaskEvent ordinals. arg1 and arg2 are widened to long. Messages that arrive
     * while no listener is set are dropped.
     */
    private Handler _mainHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (_downloadTaskListener != null)
                _downloadTaskListener.onDownloadEvent(MovieDownloadTaskEvent.values()[msg.what],
                        msg.arg1, msg.arg2);

        }
    };

    private String _videoUrl = null;
    private DownloadTaskListener _downloadTaskListener = null;
    private IJKMovieDownloadTaskState _taskState = IJKMovieDownloadTaskState.None;
    private Object _taskStateObj = new Object();

    int _progress = 0;
    int _totalFileBytes = 0;

    QkmMovieDownloadTask(String url)
    {
        _videoUrl = url;
    }

    /* event ids reported by the native downloader */
    void receiveEventId(int eventId, long para1, long para2)
    {
        // Ids 10000, 10001 and 10003 become state changes, 10002 gives progress and a total, and
        // 10004 gives a speed value. -10006 resets the state to None and then reports an error
        // code. Other ids are ignored. Parameters are cast to int, so values above
        // Integer.MAX_VALUE are truncated.
        switch (eventId)
        {
            case 10000:
                didChangeToState(IJKMovieDownloadTaskState.Waiting);
                break;
            case 10001:
                didChangeToState(IJKMovieDownloadTaskState.Started);
                break;
            case 10002:
                _progress = (int) para1;
                _totalFileBytes = (int) para2;
                notifyProgress(_progress, _totalFileBytes);
                break;
            case 10003:
                didChangeToState(IJKMovieDownloadTaskState.Finished);
                break;
            case -10006:
                didChangeToState(IJKMovieDownloadTaskState.None);
                notifyError((int) para1);
                break;
            case 10004:
                notifyKbps((int) para1);
                break;
            default:
                break;
        }
    }

    void notifyState(IJKMovieDownloadTaskState state)
    {
        Message msg = new Message();
        // None has no matching event, so a change to None posts nothing.
        switch (state)
        {
            case Waiting:
                msg.what = MovieDownloadTaskEvent.Waiting.ordinal();
                _mainHandler.sendMessage(msg);
                break;
            case Started:
                msg.what = MovieDownloadTaskEvent.Started.ordinal();
                _mainHandler.sendMessage(msg);
                break;
            case Finished:
                msg.what = MovieDownloadTaskEvent.Finished.ordinal();
                _mainHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    void notifyProgress(int progress, int total)
    {
        Message msg = new Message();
        msg.what = MovieDownloadTaskEvent.Progress.ordinal();
        msg.arg1 = progress;
        msg.arg2 = total;
        _mainHandler.sendMessage(msg);
    }

    void notifyKbps(int value)
    {
        Message msg = new Message();
        msg.what = MovieDownloadTaskEvent.KBps.ordinal();
        msg.arg1 = value;
        _mainHandler.sendMessage(msg);
    }

    void notifyError(int err)
    {
        Message msg = new Message();
        msg.what = MovieDownloadTaskEvent.Error.ordinal();
        msg.arg1 = err;
        _mainHandler.sendMessage(msg);
    }

    void didChangeToState(IJKMovieDownloadTaskState state)
    {
        boolean change = false;
        // The compare-and-set under the lock keeps concurrent callers from reporting the same
        // change twice. The message is posted only after the lock is released.
        synchronized (_taskStateObj)
        {
            if (_taskState != state)
            {
                _taskState = state;
                change = true;
            }
        }
        if (change)
            notifyState(state);
    }

    public String videoUrl()
    {
        return _videoUrl;
    }

    public void setDownloadTaskListener(DownloadTaskListener listener)
    {
        _downloadTaskListener = listener;
    }

    public void start()
    {
        boolean start = false;
        synchronized (_taskStateObj)
        {
            // While the state is Waiting or Started, the download is not restarted; the current
            // state is posted again so the listener still hears it.
            if (_taskState != IJKMovieDownloadTaskState.Waiting && _taskState != IJKMovieDownloadTaskState.Started)
            {
                start = true;
            }
            else
            {
                notifyState(_taskState);
            }
        }
        if (start)
            IjkMediaPlayer.native_startDownload(_videoUrl);
    }

    public void stop()
    {
        boolean stop = false;
        synchronized (_taskStateObj)
        {
            if (_taskState == IJKMovieDownloadTaskState.Waiting || _taskState == IJKMovieDownloadTaskState.Started)
                stop = true;
        }
        if (stop)
            IjkMediaPlayer.native_stopDownload(_videoUrl);
        // The state resets to None even when nothing was running. Because notifyState ignores
        // None, a stop sends no event to the listener.
        didChangeToState(IJKMovieDownloadTaskState.None);
    }
}
