/*
 * Detects through reflection whether an Iris or Oculus shader pack is active, without a
 * compile-time dependency. The API class and its two methods are looked up once and cached; each
 * query then invokes them and reports false whenever lookup or invocation fails.
 */
package com.quaranor.client.vfx;

import com.quaranor.QuaraNor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Optional Iris/Oculus capability probe. Reports, via reflection, whether a
 * shader pack is in use so Vorathyx VFX can switch to its vanilla profile.
 */
final class VorathyxShaderCompat {
    /**
     * Tried in order; the first name whose class and both methods resolve is used.
     */
    private static final String[] IRIS_API_CLASSES = {
            "net.irisshaders.iris.api.v0.IrisApi",
            "net.coderbot.iris.api.v0.IrisApi"
    };

    /**
     * Set before the first lookup, so a failed lookup is never retried.
     */
    private static boolean resolved;
    private static Method getInstance;
    private static Method isShaderPackInUse;
    private static boolean resolutionLogged;

    private VorathyxShaderCompat() {
    }

    static boolean isShaderPackActive() {
        resolve();
        if (getInstance == null || isShaderPackInUse == null) {
            return false;
        }
        try {
            Object api = getInstance.invoke(null);
            // Boolean.TRUE.equals makes a null or non-Boolean return count as false.
            return Boolean.TRUE.equals(isShaderPackInUse.invoke(api));
        } catch (IllegalAccessException | InvocationTargetException | LinkageError error) {
            // Only the first failure is logged.
            if (!resolutionLogged) {
                resolutionLogged = true;
                QuaraNor.LOGGER.debug("Iris/Oculus shader state could not be queried; using the vanilla VFX profile", error);
            }
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        for (String className : IRIS_API_CLASSES) {
            try {
                // Loads the class without initializing it, so probing runs none of its static
                // code.
                Class<?> api = Class.forName(className, false, VorathyxShaderCompat.class.getClassLoader());
                getInstance = api.getMethod("getInstance");
                isShaderPackInUse = api.getMethod("isShaderPackInUse");
                return;
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
                // API not available under this name; try the next one.
            }
        }
    }
}
