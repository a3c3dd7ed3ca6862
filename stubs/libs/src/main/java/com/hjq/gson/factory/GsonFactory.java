// Stand-in for the shared Gson instance used for request bodies, answers and stored lists.
package com.hjq.gson.factory;

import com.google.gson.Gson;

public final class GsonFactory {

    private static final Gson GSON = new Gson();

    private GsonFactory() {
    }

    /**
     * This is a plain Gson; the library's instance tolerates mismatched JSON types.
     */
    public static Gson getSingletonGson() {
        return GSON;
    }
}
