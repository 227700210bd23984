/*
 * A bare activity whose whole content is one empty FrameLayout, made in onCreate and handed to
 * AdManager.showNormalAd to fill, with no other lifecycle handling.
 */
package com.jaltalor.cointowncn.ad;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * 插屏广告: shows the interstitial ad that AdManager has loaded.
 */
public class IntAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        AdManager.getInstance().showNormalAd(container);
    }
}
