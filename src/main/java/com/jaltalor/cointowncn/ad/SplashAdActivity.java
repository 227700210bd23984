/*
 * A bare activity whose whole content is one empty FrameLayout, made in onCreate and handed to
 * AdManager.showSplashAd to fill, with no other lifecycle handling.
 */
package com.jaltalor.cointowncn.ad;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * 开屏广告: shows the splash ad that AdManager has loaded.
 */
public class SplashAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        AdManager.getInstance().showSplashAd(container);
    }
}
