// Stand-in for the uni-app host SDK, which no registry serves: a JS function handed to native code.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
