/*
 * JVM stand-in for React Native's Arguments (test class path only): the real one makes native
 * maps and arrays, which cannot load on a JVM. These give React Native's pure-Java ones instead.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
