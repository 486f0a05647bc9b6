/*
 * Plays Dart's half of the app's channels directly on the engine's DartExecutor. The constructor
 * boots the manifest's launcher activity as far as create and subscribes to the receive, status
 * and search event channels, so every event lands in the events map. It then completes the
 * lifecycle. Tests make calls with call, advance the main looper with run or await, and end each
 * instance with close.
 */
package com.ralretia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Starts the app as Android does, from its manifest's launcher activity, and plays its Flutter
 * side: it listens on the three event channels and calls methods, as the Dart code would.
 */
class FlutterSide {

    /**
     * SEND and DEVICE take method calls; the other three carry events.
     */
    static final String SEND = "com.ralretia.data/send";
    static final String RECEIVE = "com.ralretia.data/receive";
    static final String STATUS = "com.ralretia.connect/status";
    static final String DEVICE = "com.ralretia.bluetooth/device";
    static final String SEARCH = "com.ralretia.bluetooth/search";

    /** What a call answered when it answered nothing. */
    static final Object NO_ANSWER = "no answer";
    /**
     * Launcher tells these markers apart from real answers by identity, not by their text.
     */
    static final Object NOT_IMPLEMENTED = "not implemented";

    final ActivityController<? extends Activity> controller;
    final DartExecutor dart;
    /**
     * Each event channel's events, in arrival order; tests read and clear these lists directly.
     */
    final Map<String, List<Object>> events = new HashMap<>();

    FlutterSide(PrintStream echo) throws ClassNotFoundException {
        // a Bluetooth link that an earlier test in this JVM left on the shared bridge
        FlutterDeviceBridge.getInstance().bluetoothSender = null;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launch intent, not from a name in the test.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Dart listens once configureFlutterEngine has registered the channels, before the activity resumes
        controller = Robolectric.buildActivity(activity, launch).create();
        // The activity is cast to FlutterActivity, and its engine's executor is where Dart's
        // messages enter.
        dart = ((FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor();
        for (String channel : new String[]{RECEIVE, STATUS, SEARCH}) {
            List<Object> list = new ArrayList<>();
            events.put(channel, list);
            // Each handler captures its own channel's list, so events never land under another
            // channel.
            dart.listen(channel, event -> {
                list.add(event);
                if (echo != null) {
                    echo.println(channel + " " + JSON.toJSONString(event));
                }
            });
        }
        controller.start().postCreate(null).resume().visible();
    }

    Object call(String channel, String method, Object arguments) {
        // The one-element array lets the callback set the answer, which is read straight after
        // invokeMethod, so only an answer given during the call counts.
        Object[] answer = {NO_ANSWER};
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    /** Runs the main looper, the clock going as time goes, for the given real time. */
    void run(long millis) throws InterruptedException {
        // The looper's clock advances by the real time between 10 ms steps, so delayed messages
        // fire about when they would on a phone; even millis 0 runs one step.
        long last = System.nanoTime();
        long end = last + millis * 1_000_000;
        do {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        } while (last < end);
    }

    /** The first event on the channel that matches, waiting up to 5 s for it, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> await(String channel, Predicate<Map<String, Object>> match) throws InterruptedException {
        // 250 rounds of idling plus a 20 ms sleep make the 5 s. Every round checks all events so
        // far, oldest first, so an event that came before the call also matches.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object event : new ArrayList<>(events.get(channel))) {
                if (match.test((Map<String, Object>) event)) {
                    return (Map<String, Object>) event;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** How many events on the channel equal the given one. */
    long count(String channel, Map<String, Object> event) {
        // Counts matches over the whole list, including events from before the current step.
        return events.get(channel).stream().filter(event::equals).count();
    }

    void close() {
        // Runs the lifecycle down to destroy; a test that goes on afterwards builds a new
        // FlutterSide.
        controller.pause().stop().destroy();
    }
}
