/*
 * Stand-in for Flutter's FlutterActivity (the Flutter embedding, which no registry here serves): an
 * Activity that, when it is created, makes a FlutterEngine and hands it to configureFlutterEngine,
 * as Flutter does. No Dart runs: the launcher and the tests play the Dart side through the engine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here; Flutter's registers the generated plugins with the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
