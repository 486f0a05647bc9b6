/*
 * Stand-in for Flutter's EventChannel (the Flutter embedding, which no registry here serves): it
 * registers its stream handler with the DartExecutor under the channel's name.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class EventChannel {

    private final DartExecutor messenger;

    private final String name;

    public EventChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Only success here; Flutter's sink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }
}
