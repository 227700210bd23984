/*
 * Runs one download of a byte range and keeps its results. The constructor works out the target
 * file. download() passes the URL, target path, range and a message handler to a new
 * DownloadThread. That thread reports back through the handler, which stores the total file size
 * and the bytes received so far in fields that the getters read. The handler is created in the
 * constructor, so its messages are handled on the Looper of the thread that built this object.
 */
package com.cydarex.media.player.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydarex.media.player.utils.FileUtils;
import com.cydarex.media.player.utils.QkmLog;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileDownload
{
    private static final String TAG = "qkply-FileDownload";

    /**
     * Message codes for the handler below; arg1 carries the size, so a reported size is limited to
     * int range.
     */
    protected static final int MSG_FILESIZE = 0;
    protected static final int MSG_DOWNLOAD_SIZE = 1;

    private Context      mContext;
    private String       mDownloadUrl;
    private String       mSaveDir;
    private String       mSaveFile;
    private long         mDownLoadSize;
    private long         mFileSize;
    private DownloadThread  mDownloadThread;
    private DownloadHandler mMsgHandler;
    private long         mStartPos;
    private long         mEndPos;


    public FileDownload(Context context, String url, String saveDir, long startPos, long endPos)
    {
        mContext = context;
        mDownloadUrl = url;
        mSaveDir = saveDir;
        mStartPos = startPos;
        mEndPos = endPos;

        // A directory gets a fresh temporary file name inside it, and an existing file is used as
        // the target itself. A path that is neither leaves mSaveFile null.
        File saveFileDir = new File(mSaveDir);
        if (saveFileDir.isDirectory()) {
            if (!saveFileDir.exists()) {
                saveFileDir.mkdir();
            }
            mSaveFile = mSaveDir + File.separator + FileUtils.mktemp();
        } else if (saveFileDir.isFile()) {// assume as file specified
            mSaveFile = mSaveDir;
        }

        mMsgHandler = new DownloadHandler(this);
        QkmLog.d(TAG, "sdk-dwn-filename:" + mSaveFile);
    }

    public void download() {
        // Each call builds a new thread object with the stored range and replaces the previous
        // reference.
        mDownloadThread = new DownloadThread(mContext, mMsgHandler, mDownloadUrl, mSaveFile, mStartPos, mEndPos);
        mDownloadThread.download();
    }

    class DownloadHandler extends Handler {

        private WeakReference<FileDownload> mFileDownload;

        public DownloadHandler(FileDownload fileDownload) {
            mFileDownload = new WeakReference<FileDownload>(fileDownload);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FILESIZE:
                    setFileSize(msg.arg1);
                    break;
                case MSG_DOWNLOAD_SIZE:
                    setDownLoadSize(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    public void setDownLoadSize(long size) {
        mDownLoadSize = size;
        QkmLog.d(TAG, "sdk-dwn-dwnsize:" + size);
    }

    public void setFileSize(long size) {
        mFileSize = size;
    }

    public String getSaveFile() {
        return mSaveFile;
    }

    public long getDownLoadSize() {
        return mDownLoadSize;
    }

    public long getFileSize() {
        return mFileSize;
    }

    interface DownloadListener {
        public long getDownloadSize();
    }
}
