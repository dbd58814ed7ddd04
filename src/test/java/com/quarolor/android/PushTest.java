package com.quarolor.android;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class PushTest extends AppTestBase {

    /** The manifest routes push events to the service; a new token moves the stored one to the old slot; a message is read. */
    @Test
    public void serviceKeepsOldAndNewTokens() {
        assertNotNull(app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0));
        app.sharedPref.setFirebaseToken("first-token");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("second-token");
        assertEquals("first-token", app.sharedPref.getOldFirebaseToken());
        assertEquals("second-token", app.sharedPref.getFirebaseToken());
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("word", "CAT"),
                new RemoteMessage.Notification("New word", "CAT")));
    }

    /** MainActivity stores the instance token the messaging service gives it. */
    @Test
    public void mainStoresInstanceToken() {
        launchMain();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, app.fcmToken);
        assertEquals(token, app.sharedPref.getFirebaseToken());
    }
}
