// Stand-in for the ad SDK's factory (not rebuilt here). A request with an empty slot id fails; any
// other loads at once an ad of that slot, whose reward video plays through as soon as it is shown.
// The last request is kept in lastRequest, as the ad server would have received it.
package com.iclicash.advlib.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

public class ICliFactory {
    public static AdRequestParam lastRequest;

    public static ICliFactory obtainInstance(Context context, String version) {
        return new ICliFactory();
    }

    public IMultiAdRequest createNativeMultiAdRequest() {
        return new IMultiAdRequest() {
            @Override
            public void invokeADV(AdRequestParam param) {
                lastRequest = param;
                if (TextUtils.isEmpty(param.adslotID)) {
                    param.adLoadListener.onAdFailed("no ad for an empty adslotID");
                } else {
                    param.adLoadListener.onADLoaded(new LoadedAd(param));
                }
            }
        };
    }

    private static class LoadedAd implements IMultiAdObject {
        private final AdRequestParam param;

        LoadedAd(AdRequestParam param) {
            this.param = param;
        }

        @Override
        public ICliBundle convert2ICliBundle() {
            ICliBundle bundle = new ICliBundle();
            bundle.tbundle.putString("adslotid", param.adslotID);
            bundle.tbundle.putString("dspSlotid", "dsp-" + param.adslotID);
            bundle.tbundle.putString("convertorName", "iclicash");
            return bundle;
        }

        @Override
        public void showRewardVideo(Activity activity) {
            AdRequestParam.ADRewardVideoListener listener = param.adRewardVideoListener;
            listener.onAdShow(new Bundle());
            listener.onVideoComplete(new Bundle());
            listener.onReward(new Bundle());
            listener.onAdClose(new Bundle());
        }

        @Override
        public void showSplashView(ViewGroup container, SplashEventListener listener) {
            container.addView(adView(container));
            listener.onObShow();
        }

        @Override
        public void bindView(ViewGroup container, ADEventListener listener) {
            container.addView(adView(container));
            listener.onADExposed();
        }

        @Override
        public void sendMessageToAd(int what, Bundle bundle) {
        }

        private TextView adView(ViewGroup container) {
            TextView view = new TextView(container.getContext());
            view.setText("AD " + param.adslotID);
            return view;
        }
    }
}
