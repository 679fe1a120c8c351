package jp.renlarix.platform.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.renlarix.platform.android.R;
import jp.renlarix.platform.android.SnwInternalDefine;
import jp.renlarix.platform.android.api.SnwPeople;
import jp.renlarix.platform.android.api.SnwPushToken;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwApp;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.seq.SnwAuth;

/**
 * Webビューを表示するためのアクティビティ
 */
public class SnwWebViewActivity extends SnwBaseActivity {
    /**
     * Query parameter whose mere presence, with any value, marks an auth or login callback as
     * cancelled by the user.
     */
    protected static final String KEY_CANCEL = "cancel";
    private static final String KEY_AUTHORIZED_CODE = "authorized_code";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String KEY_IDENT_CODE = "ident_code";
    private static final String KEY_REDIRECT_URL = "redirect_url";
    private static final String KEY_ACTION = "action";

    /**
     * Intent extra keys read by getUrlFromIntent and onCreate, and written by the static load and
     * the routing code.
     */
    public static final String INTENT_KEY_PAGE_TYPE = "pageType";
    public static final String INTENT_KEY_URL = "url";
    /**
     * When true, onCreate uses the external-link layout even for a trusted URL; the SNS callback
     * sets it on the current intent.
     */
    public static final String INTENT_KEY_FORCE_UNTRUSTED = "isForceUntrustedDomain";
    /**
     * Page type values; only AUTH changes behaviour, in onKeyDown's back-key handling.
     */
    public static final int INTENT_VALUE_PAGE_TYPE_DEFAULT = 0;
    public static final int INTENT_VALUE_PAGE_TYPE_AUTH = 1;

    /**
     * Request code that onActivityResult matches to recognise the file chooser's result.
     */
    private static final int REQUEST_CODE_FILE_CHOOSE = 1002;
    /**
     * Request code handed to the Play services error dialog shown when the push "on" action finds
     * a recoverable problem.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /** 信頼するドメインから開かれたWebView用アクティビティ */
    protected static SnwWebViewActivity trustedActivity = null;
    /** 信頼しないドメインから開かれたWebView用アクティビティ */
    protected static SnwWebViewActivity untrustedActivity = null;

    /**
     * Set by getUrlFromIntent as a side effect, so it holds the default 0 until onCreate has
     * called that method.
     */
    private int pageType;
    /**
     * Pending upload callback stored by openFileChooser and answered exactly once in
     * onActivityResult, which then clears it.
     */
    private ValueCallback<Uri> uploadUri = null;
    /**
     * Last URL whose load finished in the external-link client.
     */
    protected String prevUrl = null;
    /**
     * File URI the image-capture intent is told to write to; onActivityResult falls back to it
     * when the camera returns no result intent.
     */
    protected Uri mPictureUri = null;

    /**
     * Set by the resign callback; it makes notifyWebViewClosed post the resign-start event instead
     * of the finish event.
     */
    protected boolean resignFlg = false;

    /**
     * The layout choice uses isTrusted together with the force flag, but the client setup uses
     * isTrusted alone. A trusted URL opened with the force flag therefore gets the external-link
     * layout wired to the full client and chrome client.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SnwLogUtils.d("SnwWebViewActivity.onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so it comes before the layout
        // branch below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String url = getUrlFromIntent();
        boolean isForceUnTrustedDomain = getIntent().getBooleanExtra(INTENT_KEY_FORCE_UNTRUSTED, false);

        boolean isTrusted = isTrustedDomain(url);

        if (isTrusted && !isForceUnTrustedDomain) {
            setContentView(R.layout.snw_webview);
        } else {
            setContentView(R.layout.snw_external_link_webview);
        }
        if (isTrusted) {
            // 信頼ドメインならクライアントを設定
            setupWebView();
        } else {
            // 信頼しないドメインなら最低限のクライアント設定のみ
            setupWebViewForExternalLink();
        }
        // A newer instance of the same kind overwrites the slot; the slot is what the
        // external-link client and SnwWebViewClient read to decide whether to reuse an existing
        // activity.
        if (isTrusted) {
            trustedActivity = this;
        } else {
            untrustedActivity = this;
        }

        // URLを読み込む
        load(url);
    }

    /**
     * 共通設定パラメータを取得する
     */
    public static String getUrl(String key) {
        // Returns the first value that SnwCore holds for the given common-setting key.
        return SnwCore.getInstance().getFirstCommonSetting(key);
    }

    /**
     * IntentからURLを取得する
     *
     * @return IntentからURLを取得する
     */
    protected String getUrlFromIntent() {
        Intent intent = getIntent();
        // Without the extra, pageType stays 0 (default) and url is null, which isTrustedDomain
        // answers with false.
        pageType = intent.getIntExtra(INTENT_KEY_PAGE_TYPE, INTENT_VALUE_PAGE_TYPE_DEFAULT);
        String url = intent.getStringExtra(INTENT_KEY_URL);

        return url;
    }

    /**
     * 信頼しないドメインから開かれるWebView用アクティビティの初期設定
     * 信頼しないドメインの場合は最低限のクライアント設定のみ適用とする
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebViewForExternalLink() {
        // Minimal setup for pages outside the trusted list: JavaScript only, and no chrome client,
        // so openFileChooser is not installed here.
        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // JavascriptのON/OFF

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 遷移先URLに応じて、ルーティング処理を実行する
                boolean ret = true;

                // Schemes other than http and https, such as mailto:, go to the system through
                // ACTION_VIEW, and returning true keeps this WebView from loading them.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else if (isTrustedDomain(url)) {
                    // 信頼したドメインの場合
                    if (trustedActivity != null) {
                        // 信頼したドメインで既にアクティビティが生成されていたらそのアクティビティに戻す
                        WebView webView = (WebView) trustedActivity.findViewById(R.id.webview);
                        if (webView != null) {
                            webView.loadUrl(url);
                            finish();
                            return ret;
                        }
                    }
                    // 信頼したドメインで初遷移の場合は新しくアクティビティを生成
                    Intent intent = new Intent(getApplicationContext(), SnwPaymentActivity.class);
                    intent.putExtra(INTENT_KEY_URL, url);
                    startActivity(intent);

                    finish();
                } else {
                    // 信頼しないドメインの場合
                    // 何もしない
                    ret = false;
                }

                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                prevUrl = url;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The activity is finished before the error event is posted; notifyWebViewError
                // formats the code as "9999-999".
                finishWebView();
                notifyWebViewError("99", "99", "999", description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    /**
     * 信頼ドメインから開かれるWebView用アクティビティの初期設定
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // JavascriptのON/OFF
        settings.setUseWideViewPort(true); // 厳密にメタタグを読む
        settings.setLoadWithOverviewMode(true); // ページ全体のサイズに応じて拡縮する
        settings.setBuiltInZoomControls(false); // ズームアイコンOFF(ピンチイン・アウトは使用する)

        webView.setWebViewClient(new SnwWebViewClient());
        setWebViewChromeClient(webView);
    }

    private void evaluateJavaScript(WebView webView, String jsCode) {
        // Prefixes the code with "javascript:" and loads it as a URL, which runs it in the page
        // currently shown.
        String evalJs = String.format("javascript:%s", jsCode);
        SnwLogUtils.d("evaluate JS code : " + evalJs);
        webView.loadUrl(evalJs);
    }

    /**
     * WebChromeClientの設定を行う
     * @param webView WebView
     */
    protected void setWebViewChromeClient(WebView webView) {
        // The openFileChooser methods are not overrides of public WebChromeClient methods; the
        // WebView finds them by their signatures.
        webView.setWebChromeClient(new WebChromeClient() {
            /**
             * ファイルダイアログを表示するためのメソッド
             * @param uploadMsg WebViewのコンテンツによって値をセットするためのValueCallback
             * @param acceptType ハンドルするタイプ
             * @param capture キャプチャ指定
             */
            @SuppressLint("InlinedApi")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                SnwLogUtils.d("WebChromeClient#openFileChooser");
                SnwLogUtils.d("acceptType : " + acceptType);
                // The callback is kept until onActivityResult answers it.
                uploadUri = uploadMsg;

                // 画像選択フラグ
                boolean isImageAccept = true;
                if (acceptType != null && acceptType.contains("video")) {
                    isImageAccept = false;
                }

                // アクティビティの実行結果intentに設定したURIはその後受け取るgetData()に渡される
                Intent intentFile = null;
                // Below KitKat the generic GET_CONTENT picker is used; from KitKat on,
                // OPEN_DOCUMENT restricted to openable documents.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intentFile = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    intentFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intentFile.addCategory(Intent.CATEGORY_OPENABLE);
                }
                intentFile.setType((isImageAccept)? "image/*" : "video/*");

                Intent intentCamera;
                if (isImageAccept) {
                    // The photo goes to a file in the public DCIM folder, named with the current
                    // millisecond count. mPictureUri is set before launching so that
                    // onActivityResult can use it.
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    String filename = String.valueOf(System.currentTimeMillis());
                    SnwLogUtils.d("image filename : " + filename);
                    File file = new File(path, filename);
                    mPictureUri = Uri.fromFile(file);
                    intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
                } else {
                    // Video capture gets no EXTRA_OUTPUT, so its result arrives only as the data
                    // of the result intent.
                    intentCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                }

                String title = (isImageAccept)? "画像" : "動画";
                // The chooser offers the file pickers, titled "画像を選択" or "動画を選択", and
                // EXTRA_INITIAL_INTENTS adds the camera intent as an extra choice.
                Intent intent = Intent.createChooser(intentFile, title + "を選択");
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentCamera });

                startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSE);
            }

            /*
             * 以下openFileChooserメソッドのオーバーロードメソッド
             */
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Shorter overloads forward with empty strings; an empty acceptType means image
                // mode.
                openFileChooser(uploadMsg, acceptType, "");
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "", "");
            }
        });
    }

    /**
     * アクティビティの実行結果をハンドルする
     *
     * 今回はファイル選択からの結果をハンドルする
     * @param requestCode 実行開始時に設定したコード
     * @param resultCode アクティビティの実行結果コード
     * @param intent 対象アクティビティから渡されるIntentオブジェクト
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        SnwLogUtils.d("SnwWebViewActivity#onActivityResult");
        SnwLogUtils.d(String.format(Locale.getDefault(), "requestCode : %d, resultCode : %d, intent : %s", requestCode, resultCode, intent));

        // Only file chooser results are handled here; other request codes reach just the
        // superclass.
        if (requestCode == REQUEST_CODE_FILE_CHOOSE) {
            if (uploadUri == null) {
                SnwLogUtils.e("ValueCallback parameter is null.");
            }

            Uri result = null;
            // On cancel or failure, result stays null and the callback below still receives null,
            // so the page's pending request gets an answer.
            if (resultCode != RESULT_OK) {
                mPictureUri = null;
            } else {
                // An image capture with EXTRA_OUTPUT may return no intent, and then the pre-set
                // mPictureUri is used; a picker returns the chosen Uri as the intent's data.
                if (intent == null) {
                    result = mPictureUri;
                } else {
                    result = intent.getData();
                }
                if (result != null) {
                    // Asks the media scanner to index the file at the result's path, so a freshly
                    // captured file becomes visible to media apps.
                    MediaScannerConnection.scanFile(
                            this,
                            new String[] { result.getPath() },
                            new String[] { "image/*", "video/*" },
                            null
                    );
                }
            }
            if (uploadUri != null) {
                uploadUri.onReceiveValue(result);
            }

            // Clearing the callback ensures a later result cannot answer the same request twice.
            uploadUri = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Only the slot that points to this instance is cleared, and this must happen before
        // notifyWebViewClosed, which checks that both slots are empty.
        if (untrustedActivity == this) {
            untrustedActivity = null;
        } else if (trustedActivity == this) {
            trustedActivity = null;
        }
        notifyWebViewClosed();
        super.onDestroy();
    }

    /**
     * WebViewが閉じたことを外部に通知する
     */
    protected void notifyWebViewClosed() {
        // The event goes out only when no WebView activity of either kind remains; closing an
        // untrusted one while a trusted one is still open posts nothing.
        if (trustedActivity == null && untrustedActivity == null) {
            // The flag of the instance destroyed last decides which of the two events is posted.
            if (resignFlg) {
                // 通知
                SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_RESIGN_START);
            } else {
                // 通知
                SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_FINISH_WEB_VIEW);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on an auth page posts a user-cancel failure (00/02/000), finishes, and then still
        // passes the key to the superclass. On other pages back closes the activity through
        // finishWebView and consumes the key; it never steps back through WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (pageType) {
                case INTENT_VALUE_PAGE_TYPE_AUTH:
                    SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_GETTING_AUTH_CODE_FAILED,
                            new SnwError("00", "02", "000", "canceled by user..."));
                    finish();
                    break;
                default:
                    finishWebView();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebViewを閉じる
     */
    protected void finishWebView() {
        finish();
    }

    /**
     * WebViewのエラーを外部に通知する
     *
     * @param api エラーコードのカテゴリ部分
     * @param method エラーコードの機能部分
     * @param code エラーコードの詳細部分
     * @param message エラーメッセージ
     */
    protected void notifyWebViewError(String api, String method, String code, String message) {
        final Map<String, Object> userInfo = new HashMap<>();

        // For example, ("99", "99", "999") gives "9999-999", which is posted under the key
        // errorCode together with the message.
        String errorCode = String.format("%s%s-%s", api, method, code);
        userInfo.put("errorCode", errorCode);
        userInfo.put("message", message);
        SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_ERROR_WEB_VIEW, userInfo);
    }

    /**
     * 指定したURLを読み込む
     * @param url URL
     */
    protected void load(final String url) {
        // Header building runs on a background task because getting an access token may block; the
        // header map is returned to onPostExecute on the UI thread.
        final Activity activity = this;

        AsyncTask<Void, Void, Map<String, String>> task = new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(Void... params) {
                Map<String, String> header = new HashMap<String, String>();

                // Untrusted URLs get an empty header map and therefore load with no extra headers.
                if (isTrustedDomain(url)) {
                    // 信頼ドメインの場合は認証ヘッダをつける
                    if (SnwApp.getInstance().getAuthCode() != null) {
                        // Getting AccessToken
                        SnwAuth snwAuth = new SnwAuth(activity);
                        String accessToken = snwAuth.getAccessToken(true);
                        SnwLogUtils.d("WebView.load accessToken obtained = " + (accessToken != null && accessToken.length() > 0));
                        if (accessToken != null && accessToken.length() > 0) {
                            // The header value is "bearer " followed by the token.
                            String authorization = "bearer " + accessToken;
                            header.put("Authorization", authorization);
                        } else {
                            // 生成できなかったら通知
                            finishWebView();
                            Map<String, Object> userInfo = new HashMap<>();
                            userInfo.put("errorCode", String.format("%s%s-%s", "99", "99", "999"));
                            userInfo.put("message", "invalid accessToken");
                            SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_ERROR_WEB_VIEW, userInfo);
                            return null;
                        }
                    }
                    // ApplicationId is always added for trusted URLs; the device and scheme
                    // headers are added only when their values are non-null.
                    SnwCore coreInstance = SnwCore.getInstance();
                    String applicationId = coreInstance.getAppId();
                    SnwLogUtils.d("WebView.load ApplicationId = " + applicationId);
                    header.put("ApplicationId", applicationId);
                    String deviceIdentifier = coreInstance.getDeviceIdentifier();
                    if (deviceIdentifier != null) {
                        SnwLogUtils.d("WebView.load DeviceIdentifier = " + deviceIdentifier);
                        header.put("DeviceIdentifier", deviceIdentifier);
                    }

                    String deviceInformation = coreInstance.getDeviceInformation();
                    if (deviceInformation != null) {
                        SnwLogUtils.d("WebView.load DeviceInformation = " + deviceInformation);
                        header.put("DeviceInformation", deviceInformation);
                    }

                    String applicationScheme = coreInstance.getApplicationScheme();
                    if (applicationScheme != null) {
                        SnwLogUtils.d("WebView.load applicationScheme = " + applicationScheme);
                        header.put("ApplicationScheme", applicationScheme);
                    }
                    header.put("platform", "android");

                    CookieManager cookieManager = CookieManager.getInstance();
                    // All cookies are removed before each trusted load, so the page starts without
                    // cookies from earlier loads.
                    cookieManager.removeAllCookie();
                }

                return header;
            }

            @Override
            protected void onPostExecute(Map<String, String> header) {
                // A null map means the token step failed and the activity is already closing, so
                // nothing is loaded. Otherwise the headers are sent with this request.
                if (header != null) {
                    SnwLogUtils.d("load url. url=" + url);
                    SnwLogUtils.d("web header : " + header.keySet());
                    WebView webView = (WebView)findViewById(R.id.webview);
                    webView.loadUrl(url, header);
                }
            }
        };
        task.execute();
    }

    /**
     * 信頼できるドメインか判定するメソッド
     * 共通設定パラメータ(trusted_domain)をもとに判定を行う
     *
     * @param url URL
     * @return true:信頼ドメイン false:その他
     */
    protected boolean isTrustedDomain(final String url) {
        boolean retVal = true;

        SnwApp app = SnwApp.getInstance();
        SnwCore core = SnwCore.getInstance();

        if (url == null || app == null || core == null) {
            // 値が設定されていなければ無条件でfalse
            retVal = false;
        } else {
            // 未認証の場合は無条件にtrueを返す
            if (app.getAuthCode() == null) {
                retVal = true;
            } else {
                // A missing or empty trusted list leaves retVal false, so after authentication no
                // host is trusted.
                List<String> trustedDomains = SnwCore.getInstance().getCommonSetting(SnwCore.COMMON_SETTING_TRUSTED_DOMAIN);
                Uri uri = Uri.parse(url);
                String host = uri.getHost();

                retVal = false;
                if (trustedDomains != null && !trustedDomains.isEmpty()) {
                    for (String domain : trustedDomains) {
                        if (host.equals(domain)) {
                            retVal = true;
                            break;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * 指定したURLにクエリパラメータを付けて新しいWebView用アクティビティで表示する
     * @param context コンテキスト
     * @param url URL
     * @param params クエリパラメータ
     */
    public static void load(final Activity context, final String url, final Map<String, String> params) {
        // Without a network, no activity starts; an error with code "9999-900" and the message
        // "Network is unavailable." is posted instead.
        if (!SnwHelpers.isNetworkAvailable()) {
            final Map<String, Object> userInfo = new HashMap<>();
            String errorCode = String.format("%s%s-%s", "99", "99", "900");
            userInfo.put("errorCode", errorCode);
            userInfo.put("message", "Network is unavailable.");
            SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_ERROR_WEB_VIEW, userInfo);
            return;
        }

        Intent intentPayment = new Intent(context, SnwPaymentActivity.class);
        String requestParams = SnwHelpers.map2QueryString(params);
        if (requestParams != null && !requestParams.isEmpty()) {
            String request = url + "?" + requestParams;
            intentPayment.putExtra(INTENT_KEY_URL, request);
        } else {
            intentPayment.putExtra(INTENT_KEY_URL, url);
        }

        context.startActivity(intentPayment);
    }

    /**
     * 指定されたURLから"redirect_url"の値を取得する
     */
    private String getRedirectUrl(String url) {
        // Returns the decoded redirect_url value, or null when the URL has none.
        return Uri.parse(url).getQueryParameter(KEY_REDIRECT_URL);
    }

    /**
     * Both the mask and the progress bar are looked up by id and skipped when the current layout
     * lacks them.
     */
    protected void showProgress() {
        View view = findViewById(R.id.snw_maskview);
        if (null != view) {
            view.setVisibility(View.VISIBLE);
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.snw_progressbar);
        if (null != progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty click listener makes the visible mask consume taps, so views beneath it get no
     * touches while it is shown.
     */
    protected void showProgressUntouchableDisplay() {
        View view = findViewById(R.id.snw_maskview);
        if (null != view) {
            view.setVisibility(View.VISIBLE);
            // 下のビューへのタッチを遮断する
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.snw_progressbar);
        if (null != progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        View view = findViewById(R.id.snw_maskview);
        if (null != view) {
            view.setVisibility(View.GONE);
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.snw_progressbar);
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the blocking listener set by showProgressUntouchableDisplay before hiding the mask,
     * so later showProgress calls don't block touches.
     */
    protected void hideProgressAndMaskViewDeleteListener() {
        View view = findViewById(R.id.snw_maskview);
        if (null != view) {
            view.setOnClickListener(null);
            view.setVisibility(View.GONE);
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.snw_progressbar);
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Has the public (View) signature that an android:onClick layout attribute needs, and closes
     * through finishWebView.
     */
    public void onClickCloseBtn(View v) {
        finishWebView();
    }

    /**
     * WebView用のクライアントクラス
     */
    protected class SnwWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // 遷移先URLに応じて、ルーティング処理を実行する
            boolean ret = true;
            if (url.startsWith("app://")) {
                // 認証
                if (url.startsWith(SnwInternalDefine.APP_AUTH_CALLBACK)) {
                    Uri uri = Uri.parse(url);
                    final String authCode = uri.getQueryParameter(KEY_AUTHORIZED_CODE);
                    if (authCode != null) {
                        SnwLogUtils.d("authCode received.");
                        SnwCore.getInstance().setAuthCode(authCode);
                        SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_GETTING_AUTH_CODE_SUCCESSFUL);
                    } else {
                        // cancelされた場合
                        final String cancel = uri.getQueryParameter(KEY_CANCEL);
                        if (cancel != null) {
                            SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_GETTING_AUTH_CODE_FAILED,
                                    new SnwError("00", "02", "000", "canceled by user..."));
                        } else {
                            SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED,
                                    new SnwError("00", "02", "999", "invalid auth callback..."));
                        }
                    }
                }
                // ログイン
                else if (url.startsWith(SnwInternalDefine.APP_LOGIN_CALLBACK)) {
                    Uri uri = Uri.parse(url);
                    String identCode = uri.getQueryParameter(KEY_IDENT_CODE);
                    String secretKey = uri.getQueryParameter(KEY_SECRET_KEY);

                    if (identCode != null && secretKey != null) {
                        SnwLogUtils.d("login successful. identCode=" + identCode);
                        SnwCore snwCoreInstance = SnwCore.getInstance();
                        snwCoreInstance.setIdentCode(identCode);
                        snwCoreInstance.setSecretKey(secretKey);

                        // ログイン成功してたら自分のIDをPeople APIから取得する
                        SnwPeople people = new SnwPeople();
                        people.getSelf("@me", new SnwOnRequestResultListener<Map<String, String>>() {

                            @Override
                            public void onResponse(int statusCode, Map<String, String> response) {
                                // The id from the "@me" lookup is stored as the platform id before
                                // the success event, so listeners can read it when they handle the
                                // event.
                                SnwCore.getInstance().setPfId(response.get("id"));
                                SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_LOGIN_SUCCESSFUL);
                            }

                            @Override
                            public void onError(SnwError error, int statusCode) {
                                SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_LOGIN_FAILED,
                                        new SnwError("01", "00", statusCode, "invalid login callback..."));
                            }
                        });
                    } else {
                        // Missing credentials with a cancel parameter post a user-cancel failure
                        // (01/00/000); otherwise an invalid-callback failure (01/00/999).
                        final String cancel = uri.getQueryParameter(KEY_CANCEL);
                        if (cancel != null) {
                            SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_LOGIN_FAILED,
                                    new SnwError("01", "00", "000", "canceled by user..."));
                        } else {
                            SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_LOGIN_FAILED,
                                    new SnwError("01", "00", "999", "invalid login callback..."));
                        }
                    }
                }
                // 閉じる
                else if (url.startsWith(SnwInternalDefine.APP_WEBVIEW_CLOSE_CALLBACK)) {
                    // The close callback returns at once and skips the redirect handling.
                    finishWebView();
                    return true;
                }
                // ログアウト
                else if (url.startsWith(SnwInternalDefine.APP_LOGOUT_CALLBACK)) {
                    // Logout only posts its start event; navigation then follows the redirect_url
                    // handling.
                    SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_LOGOUT_START);
                }
                // バックアップ
                else if (url.startsWith(SnwInternalDefine.APP_BACKUP_CALLBACK)) {
                    Uri uri = Uri.parse(url);
                    String identCode = uri.getQueryParameter(KEY_IDENT_CODE);
                    String secretKey = uri.getQueryParameter(KEY_SECRET_KEY);

                    // Both values must be non-empty. Otherwise the same BACKUP_START event is
                    // posted but carries an error (18/00/999), and listeners tell the cases apart
                    // by that argument.
                    if (identCode != null && !identCode.isEmpty() && secretKey != null && !secretKey.isEmpty()) {

                        SnwCore snwCoreInstance = SnwCore.getInstance();
                        snwCoreInstance.setIdentCodeForBackup(identCode);
                        snwCoreInstance.setSecretKeyForBackup(secretKey);

                        SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_BACKUP_START);
                    } else {
                        SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_BACKUP_START,
                                new SnwError("18", "00", "999", "not found identCode or secretKey..."));
                    }

                }
                // 退会
                else if (url.startsWith(SnwInternalDefine.APP_RESIGN_CALLBACK)) {
                    // Auth info is cleared and resignFlg set before navigating, so closing later
                    // posts the resign event. The callback returns true whether or not a redirect
                    // is given.
                    SnwCore.getInstance().clearAuthInfo();

                    resignFlg = true;
                    Uri uri = Uri.parse(url);
                    String redirectUrl = uri.getQueryParameter(KEY_REDIRECT_URL);
                    if (redirectUrl != null && !redirectUrl.isEmpty()) {
                        StringBuilder urlBuilder = new StringBuilder(uri.getQueryParameter(KEY_REDIRECT_URL));
                        boolean firstKey = true;
                        String query = uri.getQuery();
                        String[] params = query.split("&");

                        for (String param : params) {
                            if (!param.startsWith(KEY_REDIRECT_URL + "=")) {
                                if (firstKey) {
                                    urlBuilder.append("?");
                                    firstKey = false;
                                } else {
                                    urlBuilder.append("&");
                                }
                                urlBuilder.append(param);
                            }
                        }

                        SnwLogUtils.d("url : " + urlBuilder);

                        view.loadUrl(urlBuilder.toString());
                        return true;
                    }
                    return true;
                }
                // 通知許可
                else if (url.startsWith(SnwInternalDefine.APP_PUSHNOTIFY_CALLBACK)) {
                    final Uri uri = Uri.parse(url);
                    // The action parameter selects between "on" and "off"; a missing or other
                    // value is only logged, and the URL is still consumed.
                    String action = uri.getQueryParameter(KEY_ACTION);

                    if (action == null) {
                        SnwLogUtils.e("no action given.");
                    } else if (action.equals("on")) {
                        // Google Play Services
                        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                        if (resultCode != ConnectionResult.SUCCESS) {
                            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GooglePlayServicesUtil.getErrorDialog(resultCode, SnwWebViewActivity.this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                                    }
                                });
                                SnwLogUtils.d("New Google Play Service required.");
                            } else {
                                SnwLogUtils.d("This device is not supported.");
                            }
                        } else {
                            // ON
                            final Handler handler = new Handler();
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        final SnwCore core = SnwCore.getInstance();
                                        String senderId = core.getSenderId();
                                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getBaseContext());
                                        // GCM registration blocks, which is why it runs in
                                        // doInBackground; an IOException from it leads to
                                        // pushSwitch(appId, false) through the handler.
                                        final String regId = gcm.register(senderId);
                                        SnwPushToken pushToken = new SnwPushToken();
                                        pushToken.putPushToken(regId, new SnwOnRequestResultListener<Void>() {

                                            @Override
                                            public void onResponse(int statusCode, Void response) {
                                                SnwLogUtils.d("pushToken API success. registrationId=" + regId);
                                                // After the server accepts the token, the
                                                // registration id and app version are stored, and
                                                // pushSwitch(appId, true) tells the page that push
                                                // is on.
                                                core.setRegistrationId(regId);
                                                core.setAppVersion(core.getAppVersion());

                                                // snwpfsw_push_apply
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        evaluateJavaScript(view, String.format("javascript:pushSwitch(\"%s\", true);", SnwCore.getInstance().getAppId()));
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(SnwError error, int statusCode) {
                                                SnwLogUtils.d("pushToken API error. statusCode=" + statusCode + ", error=" + error + ", registrationId=" + regId);

                                                // snwpfsw_push_apply
                                                evaluateJavaScript(view, String.format("javascript:pushSwitch(\"%s\", false);", SnwCore.getInstance().getAppId()));
                                            }
                                        });
                                    } catch (IOException ex) {
                                        SnwLogUtils.e("failed to register to GCM server.");
                                        SnwLogUtils.e(ex.getMessage());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                evaluateJavaScript(view, String.format("javascript:pushSwitch(\"%s\", false);", SnwCore.getInstance().getAppId()));
                                            }
                                        });
                                    }

                                    return null;
                                }
                            };
                            task.execute();
                        }
                    } else if (action.equals("off")) {
                        // OFF
                        SnwCore.getInstance().setRegistrationId(null);

                        evaluateJavaScript(view, String.format("javascript:pushSwitch(\"%s\", false);", SnwCore.getInstance().getAppId()));
                    } else {
                        SnwLogUtils.e("invalid action.");
                    }
                    return true;
                }
                // SNS連携
                else if (url.startsWith(SnwInternalDefine.APP_SNS_LOGIN_CALLBACK)) {
                    Uri uri = Uri.parse(url);
                    StringBuilder redirectUrl = new StringBuilder(uri.getQueryParameter("url"));
                    boolean firstKey = true;
                    String query = uri.getQuery();
                    String[] params = query.split("&");

                    for (String param : params) {
                        if (!param.startsWith("url=")) {
                            if (firstKey) {
                                redirectUrl.append("?");
                                firstKey = false;
                            } else {
                                redirectUrl.append("&");
                            }
                            redirectUrl.append(param);
                        }
                    }

                    SnwLogUtils.d("url : " + redirectUrl);
                    // Sets the extra that makes onCreate choose the external-link layout; the
                    // target loads in this WebView.
                    getIntent().putExtra(INTENT_KEY_FORCE_UNTRUSTED, true);
                    view.loadUrl(redirectUrl.toString());
                    return true;
                }
                // 招待
                else if(url.startsWith(SnwInternalDefine.APP_INVITE_CALLBACK))  {
                    Uri uri = Uri.parse(url);
                    // An inviteId posts INVITE_SUCCESS with it. Otherwise INVITE_FAILURE is posted
                    // with the code and detail parameters, either of which may be null. The
                    // activity closes in both cases.
                    String inviteId = uri.getQueryParameter("inviteId");
                    String event;
                    Map<String, Object> userInfo = new HashMap<>();
                    if (inviteId != null) {
                        event = SnwNotificationCenter.EVENT_INVITE_SUCCESS;
                        userInfo.put("inviteId", inviteId);
                    } else {
                        event = SnwNotificationCenter.EVENT_INVITE_FAILURE;
                        userInfo.put("code", uri.getQueryParameter("code"));
                        userInfo.put("detail", uri.getQueryParameter("detail"));
                    }
                    SnwNotificationCenter.getInstance().postNotification(event, userInfo);

                    finishWebView();
                    return true;
                }
                // 再実行
                else if (url.startsWith(SnwInternalDefine.APP_RETRY_CALLBACK)) {
                    Uri uri = Uri.parse(url);
                    String redirectUrl = uri.getQueryParameter("url");

                    StringBuilder builder = new StringBuilder(redirectUrl);
                    boolean firstKey = !redirectUrl.contains("?");
                    String query = uri.getQuery();
                    String[] params = query.split("&");

                    for (String param : params) {
                        if (!param.startsWith("url=")) {
                            if (firstKey) {
                                builder.append("?");
                                firstKey = false;
                            } else {
                                builder.append("&");
                            }
                            builder.append(param);
                        }
                    }

                    // Session cookies are removed, and load then rebuilds the headers; for a
                    // trusted URL it also removes all cookies before loading.
                    CookieManager manager = CookieManager.getInstance();
                    //sessionの削除
                    manager.removeSessionCookie();
                    load(builder.toString());
                    return true;
                }

                // redirect_urlがあれば遷移し、なければ閉じる
                String redirectUrl = getRedirectUrl(url);
                if (redirectUrl != null) {
                    view.loadUrl(redirectUrl);
                } else {
                    finish();
                }
            }
            else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (!isTrustedDomain(url) && untrustedActivity == null) {
                // 信頼しないドメインの場合
                Intent intent = new Intent(getApplicationContext(), SnwPaymentActivity.class);
                intent.putExtra(INTENT_KEY_URL, url);
                startActivity(intent);
            } else {
                // Returning false lets this WebView load trusted http(s) URLs itself.
                ret = false;
            }

            return ret;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error closes the activity and posts the error with code "9999-999" and the
            // WebView's description.
            SnwLogUtils.e("webview error has occured : " + description);
            finishWebView();
            notifyWebViewError("99", "99", "999", description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
