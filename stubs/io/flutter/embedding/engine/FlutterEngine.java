/*
 * Stand-in for Flutter's FlutterEngine (the Flutter embedding, which no registry here serves): it
 * holds the DartExecutor through which the channels reach the Dart side.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Made with no Context and no native code, unlike Flutter's engine.
 */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
