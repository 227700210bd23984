// Stand-in for the LOT ad SDK (not rebuilt here): what a request asks for, with its listeners.
package cn.lotks.bridge.api;

import android.os.Bundle;

public class LotAdRequestParam {
    public String adslotID;
    public String gdtAppID;
    public int adType;
    public ADLoadListener adLoadListener;
    public ADRewardVideoListener adRewardVideoListener;
    public Bundle extraBundle;

    public interface ADLoadListener {
        void onADLoaded(ILotAdObjectProxy object);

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
        private final LotAdRequestParam param = new LotAdRequestParam();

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

        /* the size of a banner ad; this stand-in serves reward videos only */
        public Builder bannerSize(int width, int height) {
            return this;
        }

        public Builder extraBundle(Bundle extraBundle) {
            param.extraBundle = extraBundle;
            return this;
        }

        public LotAdRequestParam build() {
            return param;
        }
    }
}
