/*
 * Holds one media app's package name, which Gson maps to and from the JSON key "pkg".
 */
package com.cyrevo.android.vsp.launcher.vspapp;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 媒体应用项(媒体应用Pkg列表)
 */
public final class MediaAppItem {
    /**
	 * 包名,比如com.weico.xiaoweico
	 */
	@SerializedName("pkg")
    public String packageName;

    /**
     * 对象转换为json
     * 
     * @return json字符串
     */
    @Override
    public final String toString() {
        // A new Gson is built on each call, so the output uses the "pkg" key.
        return new Gson().toJson(this);
    }
}
