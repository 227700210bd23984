// Stand-in for the LOT ad SDK (not rebuilt here): a loaded ad.
package cn.lotks.bridge.api;

import android.app.Activity;

public interface ILotAdObjectProxy {
    ICliBundle convert2ICliBundle();

    void showRewardVideo(Activity activity);
}
