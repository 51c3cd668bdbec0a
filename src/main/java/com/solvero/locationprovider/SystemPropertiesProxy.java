package com.solvero.locationprovider;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through android.os.SystemProperties, which apps can't link to,
 * so the class is loaded by name through the context's class loader.
 */
public class SystemPropertiesProxy {

    /**
     * Returns the value of the property, or an empty string when it is unset or can't be read,
     * so callers can compare it and bind it as a query argument.
     */
    public static String get(Context context, String key) {
        // Any failure, such as a missing class or method or an exception from the call itself,
        // gives the empty string instead of propagating.
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // The method is static, so the receiver is null.
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
