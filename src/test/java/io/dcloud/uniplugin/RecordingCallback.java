package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;

/** The callback that the host hands to a JS method, keeping each result it is given. */
class RecordingCallback extends ArrayList<JSONObject> implements UniJSCallback {
    @Override
    public void invoke(Object data) {
        add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        add((JSONObject) data);
    }
}
