// stubs/: own replacement of PAX's GLComm library, which no registry serves.
package com.pax.gl.commhelper.impl;

public final class GLCommDebug {

    public enum EDebugLevel { DEBUG_LEVEL_ALL }

    private static EDebugLevel debugLevel;

    public static void setDebugLevel(EDebugLevel level) {
        debugLevel = level;
    }
}
