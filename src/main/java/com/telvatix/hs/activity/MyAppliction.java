/*
 * Builds one SoundPool when the application starts and keeps a map from the app's sound numbers to
 * SoundPool ids, so any code can play a sound through the static playSound.
 */
package com.telvatix.hs.activity;

import android.app.Application;
import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.telvatix.hs.R;

public class MyAppliction extends Application {
    static SoundPool soundPool;
    private static final SparseIntArray sounds = new SparseIntArray();

    @Override
    public void onCreate() {
        super.onCreate();
        soundPool = new SoundPool.Builder().build();
        // Sound 1 is the shutter.
        sounds.put(1, soundPool.load(this, R.raw.shutter, 1));
    }

    /** Plays sound (1: the shutter) with loop extra repeats. */
    public static void playSound(Context context, int sound, int loop) {
        // A sound number with no entry maps to id 0.
        soundPool.play(sounds.get(sound), 1f, 1f, 1, loop, 1f);
    }
}
