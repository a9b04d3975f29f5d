// Stand-in for the uni-app host SDK, which no registry serves: the callback the host hands to a JS method.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
