package com.obdera.billingmodule;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the app's own store module (its donation and purchase screen, not in the tree).
 * There is no store under the test host: the screen closes at once with RESULT_CANCELED, so
 * nothing counts as bought.
 */
public class BaseGamePlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
