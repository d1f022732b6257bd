/*
 * Loads twelve short sounds into one SoundPool when constructed and plays them by index. Indexes 0
 * to 9 map to the a0 to a9 raw resources, 10 to star and 11 to hash. play checks the index range,
 * and release frees the pool.
 */
package com.bellator.snapcentral;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.bellator.snapcentral.utils.Utils;

public class SoundPoolPlayer {

    private SoundPool soundPool;
    private SparseIntArray sparseIntArray;

    SoundPoolPlayer(Context context) {
        // Lollipop and later build the pool with sonification audio attributes; older versions use
        // the legacy constructor on the music stream. Both allow up to 12 streams at once.
        if (Utils.hasAtLeastLollipop())
            soundPool = new SoundPool.Builder().setMaxStreams(12).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        else
            soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);

        sparseIntArray = new SparseIntArray(12);
        // Each load returns a sound ID, which is stored under its fixed index so play can look it
        // up by position.
        sparseIntArray.append(0, soundPool.load(context, R.raw.a0, 1));
        sparseIntArray.append(1, soundPool.load(context, R.raw.a1, 1));
        sparseIntArray.append(2, soundPool.load(context, R.raw.a2, 1));
        sparseIntArray.append(3, soundPool.load(context, R.raw.a3, 1));
        sparseIntArray.append(4, soundPool.load(context, R.raw.a4, 1));
        sparseIntArray.append(5, soundPool.load(context, R.raw.a5, 1));
        sparseIntArray.append(6, soundPool.load(context, R.raw.a6, 1));
        sparseIntArray.append(7, soundPool.load(context, R.raw.a7, 1));
        sparseIntArray.append(8, soundPool.load(context, R.raw.a8, 1));
        sparseIntArray.append(9, soundPool.load(context, R.raw.a9, 1));
        sparseIntArray.append(10, soundPool.load(context, R.raw.star, 1));
        sparseIntArray.append(11, soundPool.load(context, R.raw.hash, 1));
    }

    public void play(final int val) {
        // Indexes outside 0 to 11 are logged, not played. A valid index plays once at 0.99 volume
        // on both channels, priority 0, no loop, normal rate.
        if (val >= 0 && val <= 11)
            soundPool.play(sparseIntArray.get(val), 0.99f, 0.99f, 0, 0, 1f);
        else
            Utils.logE("Invalid SoundPool id -> " + val);
    }

    public void release() {
        // Nulling the pool after release makes a second call a no-op.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
