package jp.renlarix.platform.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public abstract class SnwBaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = this.getWindow();
        int flg = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        w.addFlags(flg);

        // Subclasses must call super.onCreate before setContentView, because requestWindowFeature
        // only works before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
