/*
 * Returns a new Gson with default settings, built from one shared builder on every call.
 */
package com.drarenor.apphub.tool.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ToolGsonProvider {

    private static GsonBuilder gsonBuilder = new GsonBuilder();

    public static Gson get() {
        return gsonBuilder.create();
    }

}
