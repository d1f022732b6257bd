package com.bellator.snapcentral;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * A screen without title that covers the whole display, status bar included.
 */
public abstract class AbsFullScreenActivityM2 extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
