// Stand-in for the uni-app host SDK, which no registry serves: the host makes one over its Activity.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Receives the events that components fire; the host overrides it to hand them to JS. */
    public void fireEvent(String type, Map<String, Object> params) {
    }
}
