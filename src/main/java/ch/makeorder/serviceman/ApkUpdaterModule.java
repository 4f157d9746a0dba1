/*
 * React Native module that only reports its bridge name, "ApkUpdaterModule"; the class itself
 * declares no @ReactMethod for JavaScript to call.
 */
package ch.makeorder.serviceman;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ApkUpdaterModule extends ReactContextBaseJavaModule {

    public ApkUpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ApkUpdaterModule";
    }
}
