/*
 * Starts the Capacitor web app and registers the printer plugin before the bridge is built.
 */
package eu.jalvatec.admin;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugin
        registerPlugin(PrinterDiscoveryPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
