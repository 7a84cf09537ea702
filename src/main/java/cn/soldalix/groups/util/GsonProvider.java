/*
 * Holds one default-configured Gson instance, created at class load and returned to every caller.
 */
package cn.soldalix.groups.util;

import com.google.gson.Gson;

/**
 * 全应用共用的一个 Gson 实例。
 */
public final class GsonProvider {

    private static final Gson gson = new Gson();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return gson;
    }
}
