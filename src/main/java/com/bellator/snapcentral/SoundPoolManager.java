package com.bellator.snapcentral;

import android.content.Context;

/**
 * The one shared keypad sound player. release() frees it, and the next getInstance makes a new one.
 */
public class SoundPoolManager extends SoundPoolPlayer {

    private static SoundPoolManager instance;

    private SoundPoolManager(Context context) {
        super(context);
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null)
            instance = new SoundPoolManager(context.getApplicationContext());
        return instance;
    }

    @Override
    public void release() {
        synchronized (SoundPoolManager.class) {
            super.release();
            if (instance == this)
                instance = null;
        }
    }
}
