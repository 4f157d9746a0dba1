/*
 * React Native module that only reports its bridge name, "WorldlineTimModule"; the class itself
 * declares no @ReactMethod for JavaScript to call.
 */
package ch.makeorder.serviceman;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class WorldlineTimModule extends ReactContextBaseJavaModule {

    public WorldlineTimModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WorldlineTimModule";
    }
}
