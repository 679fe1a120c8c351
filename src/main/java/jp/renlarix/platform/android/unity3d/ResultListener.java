/*
 * Request-result listener that forwards each outcome to a Unity game object through
 * UnityPlayer.UnitySendMessage. The object name and the success and failure method names are fixed
 * at construction. Failures send the error's text. Successes send the status code and the response
 * text in one string.
 */
package jp.renlarix.platform.android.unity3d;

import com.unity3d.player.UnityPlayer;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;

public class ResultListener<T> implements SnwOnRequestResultListener<T> {

    private String gameObjectName;
    private String onSuccessMethodName;
    private String onFailureMethodName;

    public ResultListener(String gameObjectname,
                          String onSuccessMethodName,
                          String onFailureMethodName) {
        this.gameObjectName = gameObjectname;
        this.onSuccessMethodName = onSuccessMethodName;
        this.onFailureMethodName = onFailureMethodName;
    }

    @Override
    public void onError(SnwError error, int statusCode) {
        UnityPlayer.UnitySendMessage(
                this.gameObjectName,
                this.onFailureMethodName,
                error.toString());
    }

    @Override
    public void onResponse(int statusCode, T response) {
        // This default lets a null response still produce a message, for example "204 => response
        // is null".
        String resStr = "response is null";
        if (response != null) {
            resStr = response.toString();
        }
        // The format is "<status> => <text>", for example "200 => ok" when the response's toString
        // gives "ok".
        UnityPlayer.UnitySendMessage(
                this.gameObjectName,
                this.onSuccessMethodName,
                statusCode + " => " + resStr);
    }
}
