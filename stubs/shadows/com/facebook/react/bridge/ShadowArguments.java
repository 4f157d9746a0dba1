// Stand-in for React Native's native maps: Arguments.createMap() and createArray() make JNI-backed
// maps that can't load on a JVM, so under Robolectric they make React Native's own JavaOnlyMap and
// JavaOnlyArray. Registered for every run in src/test/resources/robolectric.properties.
package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
