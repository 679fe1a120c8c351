/*
 * Abstract activity base that gives every subclass a full-screen window without a title bar,
 * configured during onCreate.
 */
package jp.renlarix.platform.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public abstract class SnwBaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The no-title feature only applies if requested before content is set, so subclasses
        // should call setContentView after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
