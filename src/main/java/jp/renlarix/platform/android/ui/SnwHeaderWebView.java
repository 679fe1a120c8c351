/*
 * WebView that shows a header page whose base URL comes from the SnwCore common settings,
 * optionally with query parameters added. It does not follow link clicks itself. Each clicked URL
 * is logged and posted as an EVENT_GOTO_URL notification so another part of the app can handle the
 * navigation.
 */
package jp.renlarix.platform.android.ui;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.internal.SnwCore;

public class SnwHeaderWebView extends WebView {

    public SnwHeaderWebView(Context context) {
        super(context);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SnwLogUtils.d(url);
                SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_GOTO_URL, url);
                // Returning true stops the WebView from loading the URL, so the notification is
                // the only effect of a click.
                return true;
            }
        });
    }

    public void load() {
        super.loadUrl(this.getHeaderUrl(null));
    }

    public void load(Map<String, String> paramMap) {
        super.loadUrl(this.getHeaderUrl(paramMap));
    }

    /**
     * For example, if the map yields the query string "a=1", the result is base + "?a=1". If the
     * query string is null or empty, as with load(), the base URL is returned unchanged.
     */
    private String getHeaderUrl(Map<String, String> paramMap) {
        String base = SnwCore.getInstance().getFirstCommonSetting(SnwCore.COMMON_SETTING_HEADER_URL);
        String str_param = SnwHelpers.map2QueryString(paramMap);
        if (str_param != null && !str_param.isEmpty()) {
            base += "?" + str_param;
        }
        SnwLogUtils.d("header_url=" + base);
        return base;
    }
}
