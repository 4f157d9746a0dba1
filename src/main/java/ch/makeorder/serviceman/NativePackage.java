/*
 * Registers the app's native modules with React Native: createNativeModules builds one new
 * instance of each module against the shared context, and createViewManagers contributes no views.
 */
package ch.makeorder.serviceman;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // BuiltInPrinterModule's constructor binds the Sunmi service and initializes the iMin SDK,
        // so building this list starts those connections.
        modules.add(new BuiltInPrinterModule(reactContext));
        modules.add(new USBPrinterModule(reactContext));
        modules.add(new NetworkPrinterModule(reactContext));
        modules.add(new BluetoothPrinterModule(reactContext));
        modules.add(new SoundModule(reactContext));
        modules.add(new SumUpModule(reactContext));
        modules.add(new WorldlineModule(reactContext));
        modules.add(new WorldlineTimModule(reactContext));
        modules.add(new WorldlineSoftPosModule(reactContext));
        modules.add(new NfcCapabilityModule(reactContext));
        modules.add(new ApkUpdaterModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means this package adds no native UI components.
        return Collections.emptyList();
    }
}
