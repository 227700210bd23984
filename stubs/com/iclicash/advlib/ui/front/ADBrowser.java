// Stand-in for the ad SDK's in-app browser (not rebuilt here): the intent that opens a deep link.
package com.iclicash.advlib.ui.front;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ADBrowser {
    public static Intent getAiclkDpIntent(Context context, String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
