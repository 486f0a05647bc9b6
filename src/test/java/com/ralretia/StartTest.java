/*
 * Boots the app with READ_PHONE_STATE granted and a fixed ANDROID_ID, then checks the application
 * singleton, the launcher activity, the one permission request for what is still missing, and a
 * few channel answers.
 */
package com.ralretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsFromItsManifestAsksForMissingPermissionsAndServesItsChannels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before start, so the request that follows must leave it out and ask only for
        // location and storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // getUserId must answer with this stored value, unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        FlutterSide flutter = new FlutterSide(null);
        try {
            assertSame(app, EvseApplication.getInstance());
            assertEquals(MainActivity.class, flutter.controller.get().getClass());
            ShadowActivity.PermissionsRequest request = shadowOf(flutter.controller.get()).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

            assertEquals("0123456789abcdef", flutter.call(FlutterSide.SEND, "getUserId", null));
            assertEquals(false, flutter.call(FlutterSide.DEVICE, "isConnected", null));
            // An unknown method answers through notImplemented rather than success.
            assertEquals(FlutterSide.NOT_IMPLEMENTED, flutter.call(FlutterSide.DEVICE, "noSuchMethod", null));
        } finally {
            flutter.close();
        }
    }
}
