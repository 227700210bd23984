// Stand-in for the ad SDK (not rebuilt here): one ad request.
package com.iclicash.advlib.core;

public interface IMultiAdRequest {
    void invokeADV(AdRequestParam param);
}
