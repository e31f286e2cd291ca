/*
 * Plays a slideshow of the ads passed in the intent, each image for its own duration, then routes
 * to the reading screen or the scan screen. A main-thread Handler chains the showNext calls, and
 * mIndex advances once per ad. The last call ends in goOn, which starts the next screen and
 * finishes the activity added most recently to AppManager.
 */
package com.ni.lovebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ni.lovebook.R;
import com.ni.lovebook.utils.AppManager;
import com.ni.lovebook.utils.BindingManager;
import com.ni.lovebook.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ads the splash screen got from the server, one after another, then opens the reading
 * screen when the device is bound, else the scan screen.
 */
public class AdActivity extends BaseActivity {
    /**
     * Seconds used when an ad's duration is zero or negative.
     */
    private static final int DEFAULT_DURATION = 3;

    private final Handler mHandler = new Handler();
    private List<BindingManager.adBean> mAds;
    private ImageView mImageView;
    private int mIndex = 0;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageView = new ImageView(this);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(mImageView);
        AppManager.getAppManager().addActivity(this);

        // A missing extra becomes an empty list, so showNext moves straight on to goOn.
        mAds = (List<BindingManager.adBean>) getIntent().getSerializableExtra("ADVERT_VO");
        if (mAds == null) {
            mAds = new ArrayList<>();
        }
        showNext();
    }

    private void showNext() {
        if (mIndex >= mAds.size()) {
            goOn();
            return;
        }
        BindingManager.adBean ad = mAds.get(mIndex++);
        Glide.with(this).load(ad.getImage_url()).placeholder(R.color.guide_login_1).into(mImageView);
        // Example: a duration of 5 waits 5000 ms; a duration of 0 falls back to 3 and waits 3000
        // ms.
        int seconds = ad.getDuration() > 0 ? ad.getDuration() : DEFAULT_DURATION;
        mHandler.postDelayed(this::showNext, seconds * 1000L);
    }

    private void goOn() {
        Intent intent;
        if (SharedPrefsUtil.getAppAuthFlag(this) && SharedPrefsUtil.getLicense(this).length() != 0) {
            intent = new Intent(this, VTBRU3dActivity.class);
        } else {
            intent = new Intent(this, ScanActivity.class);
        }
        startActivity(intent);
        AppManager.getAppManager().finishActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending showNext, so no further ad loads and no navigation happens after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }
}
