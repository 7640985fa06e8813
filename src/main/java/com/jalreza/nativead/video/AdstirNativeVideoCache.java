/*
 * Downloads a remote video file on a new background thread into a folder under the app cache
 * directory, and reports the outcome to a listener through a shared Handler. The file name comes
 * from the URL via Sha1.generate, so cache, isCached and deleteFile all resolve the same path.
 * cache checks disk space, clearing the folder once if space is low, and reports an existing file
 * at once. Otherwise it streams the download into a per-thread temporary file that is renamed into
 * place only after the copy finishes.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.common.Sha1;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

class AdstirNativeVideoCache {

    /**
     * Created with no Looper argument when the class loads, so it binds to that thread's Looper,
     * and every listener callback runs there.
     */
    private static Handler handler = new Handler();
    private static final String cacheDirName = "adstir_native_video_cache";

    /**
     * キャッシュをリモートから取得. 内部的には別スレッドによる非同期処理が実施されるため、処理が完了されたことはコールバック関数にて通知されます。
     *
     * @param context  実行するContext
     * @param mediaUrl リモートのmp4ファイルのurl
     * @param listener キャッシュの完了や失敗を通知するインターフェース
     */
    static void cache(final Context context, final String mediaUrl, final AdstirNativeVideoCacheListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //check context
                if(context == null){
                    Log.d("NativeVideoView has already released ");
                    return;
                }

                //check available disk space
                if (!hasFreeSpace(context)) {
                    // deleteAll cache file, then check available disk space
                    deleteAll(context);
                    if (!hasFreeSpace(context)) {
                        // there is still not enough free space
                        sendFailure(listener, ErrorCode.NO_FREE_SPACE);
                        return;
                    }
                }

                // get file name from url
                String filename;
                // Either failure to derive the name reports INCORRECT_FILE_NAME.
                try {
                    filename = getFilename(mediaUrl);
                } catch (UnsupportedEncodingException e) {
                    sendFailure(listener, ErrorCode.INCORRECT_FILE_NAME);
                    return;
                } catch (NoSuchAlgorithmException e) {
                    sendFailure(listener, ErrorCode.INCORRECT_FILE_NAME);
                    return;
                }

                // definition tmp file name, one per download thread so that two downloads of the
                // same url never write to, delete or rename each other's partial file
                String tmpFilename = filename + "." + Thread.currentThread().getId() + ".tmp";

                // make cache directory
                File cachePath = getCachePath(context);

                // remove a leftover tmp file
                File tmpFile = new File(cachePath, tmpFilename);
                // A temp file left over under this name is removed before writing.
                if(tmpFile.exists()) {
                    tmpFile.delete();
                }

                // if the same cache file already exists, then immediately send success to listener
                File cacheFile = new File(cachePath, filename);
                // An existing cache file is reported at once without downloading; only finished
                // files carry this name, because writes go to the temp file first.
                if (cacheFile.exists() == true) {
                    sendSuccess(cacheFile.toString(), listener);
                    return;
                }

                // start caching
                URL url = null;
                InputStream inputStream = null;
                BufferedInputStream bufferedInputStream = null;

                FileOutputStream fileOutputStream = null;
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    // prepare streams
                    try {
                        // Any failure building the URL reports INCORRECT_URL; the finally block
                        // still runs after these early returns.
                        url = new URL(mediaUrl);
                    } catch (Exception e) {
                        Log.e(e);
                        sendFailure(listener, ErrorCode.INCORRECT_URL);
                        return;
                    }
                    try {
                        // A failure to open the stream reports OPEN_STREAM_ERROR.
                        inputStream = FirebasePerfUrlConnection.openStream(url);
                    } catch (IOException e) {
                        Log.e(e);
                        sendFailure(listener, ErrorCode.OPEN_STREAM_ERROR);
                        return;
                    }
                    bufferedInputStream = new BufferedInputStream(inputStream);

                    fileOutputStream = new FileOutputStream(tmpFile);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

                    // read/write
                    int readLength;
                    // Copies in 256-byte chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[256];
                    while ((readLength = bufferedInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, readLength);
                    }
                    // Flushing pushes the buffered bytes into the temp file before it is renamed.
                    bufferedOutputStream.flush();

                    // rename files
                    cacheFile = new File(cachePath, filename);
                    // The rename publishes the finished download under the URL-derived name that
                    // isCached and the early exit above look for.
                    tmpFile.renameTo(new File(cachePath, filename));

                } catch (Exception e) {
                    Log.e(e);
                    // opened inputstream/outputstream will be closed in finally block.

                    // tmpFileを削除し、キャッシュ失敗とする。
                    try {
                        if (tmpFile.exists()) tmpFile.delete();
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                    sendFailure(listener, ErrorCode.VIDEO_CACHE_ERROR);
                    return;
                } finally {
                    // close
                    try {
                        if (inputStream != null) inputStream.close();
                        if (bufferedInputStream != null) bufferedInputStream.close();

                        if (fileOutputStream != null) fileOutputStream.close();
                        if (bufferedOutputStream != null) bufferedOutputStream.close();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }

                // Reports the absolute path of the renamed file.
                sendSuccess(cacheFile.getAbsolutePath(), listener);
            }
        }).start();
    }

    /**
     * Returns true only if every entry in the folder was deleted; an empty folder gives true.
     */
    public static boolean deleteAll(Context context) {
        File cachePath = getCachePath(context);

        File[] files = cachePath.listFiles();
        int deletedFiles = 0;
        for (File file : files) {
            if (file.delete()) {
                deletedFiles++;
            }
        }

        return deletedFiles == files.length;
    }

    // delete only a selected file
    protected static boolean deleteFile(Context context, String url) {
        try {
            File cachePath = getCachePath(context);
            String filename = getFilename(url);
            File cacheFile = new File(cachePath, filename);

            return cacheFile.delete();
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Uses the internal cache directory, falling back to the external cache when that is null;
     * mkdir's result is ignored, so an existing folder is fine.
     */
    protected static File getCachePath(Context context) {
        File cache_path = context.getCacheDir();
        if (cache_path == null) {
            cache_path = context.getExternalCacheDir();
        }

        String tmpPath = cache_path.getAbsolutePath() + "/" + cacheDirName;
        File tmpDir = new File(tmpPath);
        tmpDir.mkdir();
        return tmpDir;
    }

    protected static String getFilename(String url)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return Sha1.generate(url);
    }

    /**
     * Checks the volume holding the files directory, not the cache folder, and needs strictly more
     * than 1 MiB (1,048,576 bytes) free.
     */
    public static boolean hasFreeSpace(Context context) {
        File path = context.getFilesDir();

        long availableSpeace = path.getFreeSpace();
        final long mega = 1024 * 1024;
        long limit = 1 * mega;
        if (availableSpeace > limit) return true;

        return false;
    }

    /**
     * Checks only for the finished file, since downloads in progress live under the temp name; any
     * exception gives false.
     */
    public static boolean isCached(Context context, String url) {
        try {
            File cachePath = getCachePath(context);
            String filename = getFilename(url);
            File file = new File(cachePath, filename);

            return file.exists();
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Posts to the handler so the listener runs on its Looper thread; a null listener is skipped.
     */
    private static void sendFailure(final AdstirNativeVideoCacheListener listener, final ErrorCode errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.cacheFailed(errorCode);
                }
            }
        });
    }

    /**
     * Delivers the same way as sendFailure, passing the cached file path.
     */
    private static void sendSuccess(final String path, final AdstirNativeVideoCacheListener adstirVideoCacheListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adstirVideoCacheListener != null) {
                    adstirVideoCacheListener.cacheCompleted(path);
                }
            }
        });
    }
}
