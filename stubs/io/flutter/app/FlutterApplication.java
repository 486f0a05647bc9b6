/*
 * Stand-in for Flutter's FlutterApplication (the Flutter embedding, which no registry here serves):
 * a plain Application.
 */
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's FlutterApplication, which starts loading Flutter's native code on create, this
 * does nothing.
 */
public class FlutterApplication extends Application {
}
