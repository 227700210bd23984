// Stand-in for the ad SDK (not rebuilt here): what a request asks for, with its listeners.
package com.iclicash.advlib.core;

import android.os.Bundle;

public class AdRequestParam {
    public String adslotID;
    public String gdtAppID;
    public int adType;
    public ADLoadListener adLoadListener;
    public ADRewardVideoListener adRewardVideoListener;
    public Bundle extraBundle;

    public interface ADLoadListener {
        void onADLoaded(IMultiAdObject object);

        void onAdFailed(String msg);
    }

    public interface ADRewardVideoListener {
        void onAdShow(Bundle bundle);

        void onAdClick(Bundle bundle);

        void onAdClose(Bundle bundle);

        void onVideoComplete(Bundle bundle);

        void onVideoError(Bundle bundle);

        void onReward(Bundle bundle);

        void onSkippedVideo(Bundle bundle);
    }

    public static class Builder {
        private final AdRequestParam param = new AdRequestParam();

        public Builder adslotID(String adslotID) {
            param.adslotID = adslotID;
            return this;
        }

        public Builder gdtAppID(String gdtAppID) {
            param.gdtAppID = gdtAppID;
            return this;
        }

        public Builder adType(int adType) {
            param.adType = adType;
            return this;
        }

        public Builder adLoadListener(ADLoadListener listener) {
            param.adLoadListener = listener;
            return this;
        }

        public Builder adRewardVideoListener(ADRewardVideoListener listener) {
            param.adRewardVideoListener = listener;
            return this;
        }

        public Builder extraBundle(Bundle extraBundle) {
            param.extraBundle = extraBundle;
            return this;
        }

        public AdRequestParam build() {
            return param;
        }
    }
}
