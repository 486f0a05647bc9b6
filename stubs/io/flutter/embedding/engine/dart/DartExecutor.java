/*
 * Stand-in for Flutter's DartExecutor (the Flutter embedding, which no registry here serves): it
 * keeps each channel's handler by name, and plays the Dart side, which calls a method on a method
 * channel or starts or stops listening on an event channel. Calls, results and events pass as the
 * Java objects they are, with no codec.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();

    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * The Dart side calls a method; a channel that has no handler answers notImplemented.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /**
     * The Dart side starts listening: the channel's events go to sink.
     */
    public void listen(String channel, EventChannel.EventSink sink) {
        // Arguments are always null here, where Flutter passes those the Dart side gave
        // receiveBroadcastStream; a channel with no stream handler throws NullPointerException
        // here.
        streamHandlers.get(channel).onListen(null, sink);
    }

    /**
     * The Dart side stops listening.
     */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
