// Stand-in for the ad SDK (not rebuilt here): the data of a loaded ad.
package com.iclicash.advlib.core;

import android.os.Bundle;

public class ICliBundle {
    public Bundle tbundle = new Bundle();
}
