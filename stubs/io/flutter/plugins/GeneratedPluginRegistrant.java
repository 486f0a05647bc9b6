/*
 * Stand-in for the plugin registrant that Flutter's tool generates (the Flutter embedding, which no
 * registry here serves): this app's Dart side adds no plugin, so it registers none.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
