/*
 * Runs the app interactively: main runs the run test under JUnit. That test boots the app with a
 * random ANDROID_ID and a FlutterSide that echoes every event to standard output. A daemon thread
 * only queues lines from standard input; every call and every looper step happens on the test
 * thread, which runs the looper for 20 ms whenever no line is waiting. It ends once input has
 * closed and the queue is empty.
 */
package com.ralretia;

import android.provider.Settings;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The start: the app comes up under Robolectric from its manifest, and this plays its Flutter side.
 * Each event on the three event channels is printed as {@code CHANNEL {json}}. Each line of standard
 * input is a call, {@code CHANNEL METHOD {json arguments}}, and its answer, where it has one, is
 * printed as {@code CHANNEL METHOD = json}. Surefire skips this class by its name: it runs with a
 * plain java on the test class path, as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Going through JUnit lets the Robolectric runner set up the Android environment before
        // run starts.
        Result result = new JUnitCore().run(Launcher.class);
        // Traces go to standard error, leaving standard output for events and answers.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // the app's sender thread never ends by itself
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Carries lines from the reader thread to the test thread.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        AtomicBoolean ended = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set only after the last line is queued, so once it is true the queue already holds
            // every remaining line.
            ended.set(true);
        });
        // As a daemon, a read still blocked on standard input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        // a phone's first boot gives it a random ANDROID_ID of 16 hexadecimal digits
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        FlutterSide flutter = new FlutterSide(System.out);
        // Tells whatever drives standard input that the channels are listening and calls may
        // begin.
        System.out.println("ready");
        // Keeps going while input is open or lines remain, so no line queued before the end is
        // lost.
        while (!ended.get() || !lines.isEmpty()) {
            String line = lines.poll();
            if (line == null) {
                flutter.run(20);
            } else if (!line.isBlank()) {
                // At most three parts, so the JSON arguments may hold spaces:
                // "com.ralretia.data/send login {"pwd": "1"}" splits into channel, method and the
                // JSON text.
                String[] call = line.trim().split("\\s+", 3);
                try {
                    // A line with only a channel throws on call[1], as does unparseable JSON, and
                    // both are caught below and printed as failed.
                    Object answer = flutter.call(call[0], call[1], call.length > 2 ? JSON.parse(call[2]) : null);
                    // A handler that answered nothing during the call prints nothing, while a null
                    // answer prints as null.
                    if (answer != FlutterSide.NO_ANSWER) {
                        System.out.println(call[0] + " " + call[1] + " = " + JSON.toJSONString(answer));
                    }
                } catch (RuntimeException e) {
                    System.out.println(call[0] + " " + (call.length > 1 ? call[1] : "") + " failed: " + e);
                }
            }
        }
        // late replies
        flutter.run(3000);
        flutter.close();
    }
}
