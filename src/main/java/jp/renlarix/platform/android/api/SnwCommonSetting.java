/*
 * Fetches the common settings over HTTP GET and stores the records marked for all platforms or for
 * Android in SnwCore. The request and parsing run inside a Callable on a one-thread executor,
 * which is itself started from a Runnable on AsyncTask's serial executor, so the method returns at
 * once. The Runnable waits for the executor to finish and then reads the Callable's status code,
 * and only HTTP 200 refreshes the settings expiry time in SnwCore. Every failure path posts
 * EVENT_GET_COMMON_SETTING_FAILED with an SnwError rather than calling a listener.
 */
package jp.renlarix.platform.android.api;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.internal.SnwCore;

/**
 * コモンセッティング.
 * Snwに登録しているSnwコモンセッティング
 * を引き出し、SnwCoreへ保管する。
 */
public class SnwCommonSetting extends SnwApiBase {

    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_COMMON_SETTING = "/conf/commonsetting";
    /**
     * OS区分コモン共通.
     */
    private static final int OS_TYPE_COMMON = 0;
    /**
     * OS区分 Android.
     */
    private static final int OS_TYPE_ANDROID = 2;

    /**
     * 1レコードのcolumn数.
     */
    private static final int COLUMN_NUMBER = 3;
    /**
     * OS区分 column.
     */
    private static final int COL_OS_TYPE = 0;
    /**
     * 定義キー column.
     */
    private static final int COL_DEFINE_KEY = 1;
    /**
     * 定義値 column.
     */
    private static final int COL_DEFINE_VALUE = 2;

    /**
     * コモン設定取得API.
     * Snwコモン設定値（OS区分が0か2の設定値）を取得し、SnwCoreへ設定する。
     */
    public void getCommonSettingApi() {
        // The singleton is held in a final local so the anonymous Runnable and Callable below can
        // both use it.
        final SnwCore core = SnwCore.getInstance();

        // The whole fetch runs on AsyncTask's serial executor, off the UI thread and in order with
        // the tasks queued after it. The network call itself runs on a single-thread executor that
        // is created for each call.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable(){

            @Override
            public void run() {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // The Callable returns the downloader's HTTP status code, which the outer
                    // Runnable reads later through the Future.
                    Future<Integer> futureResult = executor.submit(new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {

                                // A new downloader is made on each call, and its status code is
                                // read only after requestString has run.
                                SnwRequestDownloader downloader = new SnwRequestDownloader();
                                String responseBody =
                                        downloader.requestString(
                                            SNW_WAPI_SCHEME + getSnwHost() + WAPI_COMMON_SETTING,
                                            SnwRequestDownloader.HttpMethod.GET,
                                            null,
                                            false);
                                // A null or empty body posts the failure event with the real HTTP
                                // status code, then falls through to the final return so the
                                // status still reaches the Future.
                                if (null == responseBody || responseBody.isEmpty())
                                {
                                    SnwError error = new SnwError("00", "04",
                                        downloader.getStatusCode(), "Nothing responseBody");
                                    SnwNotificationCenter.getInstance().
                                    postNotification(SnwNotificationCenter.EVENT_GET_COMMON_SETTING_FAILED, error);
                                }
                                else
                                {
                                    // The body holds one record per line, with tab-separated OS
                                    // type, key and value. For example, "2\tfoo\tbar" stores
                                    // foo=bar. A reload replaces the settings loaded before.
                                    core.clearCommonSetting();
                                    // A value that itself contains a tab splits into more than
                                    // three columns and is dropped by the column-count check
                                    // below.
                                    String[] lines = responseBody.split("\n");
                                    for(String s:lines) {
                                        String[] col = s.split("\t");
                                        // A first column that is not a number throws
                                        // NumberFormatException here, which reaches the Runnable
                                        // as an ExecutionException; settings stored from earlier
                                        // lines stay in SnwCore because the clear already ran.
                                        int typeIdx = Integer.valueOf(col[COL_OS_TYPE]);
                                        // Only OS type 0 (common) or 2 (Android) is kept, so
                                        // "1\tk\tv" is skipped while "0\tk\tv" stores k=v.
                                        if ((OS_TYPE_COMMON == typeIdx) || (OS_TYPE_ANDROID == typeIdx)) {
                                            // A record needs exactly three columns, so "0\tk" or
                                            // "0\tk\tv\tx" is ignored.
                                            if (COLUMN_NUMBER == col.length)
                                            {
                                                core.addCommonSetting(col[COL_DEFINE_KEY],
                                                                    col[COL_DEFINE_VALUE]);
                                            }

                                        }
                                    }
                                    return downloader.getStatusCode();
                                }



                            return downloader.getStatusCode();
                        }
                    });
                    // Calling shutdown first lets awaitTermination return once the single
                    // submitted task finishes; if the wait times out, shutdownNow interrupts the
                    // task and the failure event carries code "999".
                    try
                    {
                        //Executorサービスを終了
                        executor.shutdown();
                        //終了のタイムアウトとして10秒を指定
                        if(!executor.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS))
                        {
                            //まだ実行中の場合は、強制終了
                            executor.shutdownNow();
                            SnwError error = new SnwError("00", "04",
                                "999", "time out");
                        SnwNotificationCenter.getInstance().
                        postNotification(SnwNotificationCenter.EVENT_GET_COMMON_SETTING_FAILED, error);
                            // Returning here skips reading the Future, so a timed-out fetch never
                            // updates the expiry time.
                            return;
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        // The wait was interrupted, so the task is force-stopped and reported as a
                        // timeout failure.
                        SnwLogUtils.e("awaitTermination interrupted:", ie);
                        SnwError error = new SnwError("00", "04",
                            "999", "timeout");
                        SnwNotificationCenter.getInstance().
                        postNotification(SnwNotificationCenter.EVENT_GET_COMMON_SETTING_FAILED, error);
                        ie.printStackTrace();
                        executor.shutdownNow();
                        return;

                    }
                    try {
                        // The executor has already terminated at this point, so get returns the
                        // stored result or throws without waiting.
                        Integer status = futureResult.get();
                        switch (status)
                        {
                        // Only HTTP 200 marks the settings fresh; any other status leaves the
                        // expiry time as it was and posts nothing.
                        case HttpURLConnection.HTTP_OK:
                            core.updateCommonSettingExpiredTime();
                            break;
                        default:
                        }
                    } catch (InterruptedException e) {
                        SnwLogUtils.e("get_access_token error",  e);
                        SnwError error = new SnwError("00", "04",
                            "999", "updateCommonSettingExpiredTime timeout");
                        SnwNotificationCenter.getInstance().
                        postNotification(SnwNotificationCenter.EVENT_GET_COMMON_SETTING_FAILED, error);
                    } catch (ExecutionException e) {
                        // ExecutionException wraps whatever call() threw, such as an exception
                        // from requestString or a NumberFormatException from a malformed record.
                        SnwLogUtils.e("get_access_token error",  e);
                        SnwError error = new SnwError("00", "04",
                            "999", "updateCommonSettingExpiredTime error");
                        SnwNotificationCenter.getInstance().
                        postNotification(SnwNotificationCenter.EVENT_GET_COMMON_SETTING_FAILED, error);
                    }
            }
        });
    }
}
