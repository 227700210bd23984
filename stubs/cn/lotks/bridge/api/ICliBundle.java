// Stand-in for the LOT ad SDK (not rebuilt here): the data of a loaded ad.
package cn.lotks.bridge.api;

import android.os.Bundle;

public class ICliBundle {
    public Bundle tbundle = new Bundle();
}
