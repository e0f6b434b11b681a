/*
 * Wraps one shared Gson instance that writes dates in DateUtil's pattern and leaves HTML
 * characters unescaped. JobRemotingUtil uses it to encode request bodies and to decode typed
 * replies.
 */
package com.gartenix.slickjob.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class GsonTool {

    private static final Gson gson = new GsonBuilder().setDateFormat(DateUtil.DATETIME_FORMAT).disableHtmlEscaping().create();

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * 带一个泛型参数的类型，如 List&lt;X&gt;、ReturnT&lt;X&gt;
     */
    public static <T> T fromJson(String json, Class<?> classOfT, Class<?> argClass) {
        // Builds the runtime type classOfT<argClass>, for example ReturnT<String>, so the generic
        // field is decoded as argClass.
        return gson.fromJson(json, TypeToken.getParameterized(classOfT, argClass).getType());
    }

}
