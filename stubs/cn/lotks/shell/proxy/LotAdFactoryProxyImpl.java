// Stand-in for the LOT ad SDK's factory (not rebuilt here). A request with an empty slot id fails;
// any other loads at once a reward video of that slot, which plays through as soon as it is shown.
package cn.lotks.shell.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lotks.bridge.api.ICliBundle;
import cn.lotks.bridge.api.ILotAdObjectProxy;
import cn.lotks.bridge.api.LotAdRequestParam;
import cn.lotks.shell.ShellParams;

public class LotAdFactoryProxyImpl {
    private final ShellParams shellParams;

    private LotAdFactoryProxyImpl(ShellParams shellParams) {
        this.shellParams = shellParams;
    }

    public static LotAdFactoryProxyImpl getFactoryProxy(Context context, ShellParams params) {
        return new LotAdFactoryProxyImpl(params);
    }

    public Request createNativeMultiAdRequest() {
        return new Request();
    }

    public class Request {
        public void invokeADV(final LotAdRequestParam param) {
            if (TextUtils.isEmpty(param.adslotID)) {
                param.adLoadListener.onAdFailed("no ad for an empty adslotID");
                return;
            }
            param.adLoadListener.onADLoaded(new ILotAdObjectProxy() {
                @Override
                public ICliBundle convert2ICliBundle() {
                    ICliBundle bundle = new ICliBundle();
                    bundle.tbundle.putString("adslotid", param.adslotID);
                    bundle.tbundle.putString("dspSlotid", shellParams.appId + "-" + param.adslotID);
                    bundle.tbundle.putString("convertorName", "lotks");
                    return bundle;
                }

                @Override
                public void showRewardVideo(Activity activity) {
                    LotAdRequestParam.ADRewardVideoListener listener = param.adRewardVideoListener;
                    listener.onAdShow(new Bundle());
                    listener.onVideoComplete(new Bundle());
                    listener.onReward(new Bundle());
                    listener.onAdClose(new Bundle());
                }
            });
        }
    }
}
