// Stand-in for the ad SDK (not rebuilt here): a loaded ad.
package com.iclicash.advlib.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

public interface IMultiAdObject {
    ICliBundle convert2ICliBundle();

    void showRewardVideo(Activity activity);

    void showSplashView(ViewGroup container, SplashEventListener listener);

    void bindView(ViewGroup container, ADEventListener listener);

    void sendMessageToAd(int what, Bundle bundle);

    interface ADEventListener {
        void onAdFailed(String msg);

        void onADExposed();

        void onAdClick();
    }

    interface SplashEventListener {
        void onObClicked();

        void onObShow();

        void onObSkip();

        void onObTimeOver();
    }
}
