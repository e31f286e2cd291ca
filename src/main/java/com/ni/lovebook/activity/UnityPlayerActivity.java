/*
 * Creates a UnityPlayer after the superclass has begun recognition setup, then forwards resume,
 * pause, window focus and destruction to it so the player follows the activity's lifecycle.
 */
package com.ni.lovebook.activity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player that draws the reading face and keeps it in step with the activity.
 */
public abstract class UnityPlayerActivity extends BRBaseActivity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        // The player quits before the superclass releases the SDK and stops the prompts.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
}
