/*
 * Activity that receives a callback intent. It stores the intent's data URI in SnwCore, continues
 * the SnwAuth register sequence, then starts the Unity player activity. It finishes itself as soon
 * as it is paused.
 */
package jp.renlarix.platform.android.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.seq.SnwAuth;

public class SnwCallbackActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If Unity has no current activity, this activity is used to drive the auth sequence
        // instead.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            activity = this;
        }
        SnwCore.getInstance().setTmpOpenUri(getIntent().getData());
        new SnwAuth(activity).continueRegisterSequence();

        Intent intent = new Intent(this, UnityPlayerNativeActivity.class);
        this.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause keeps this short-lived callback activity from staying on the back
        // stack once the Unity activity is in front.
        this.finish();
    }
}
