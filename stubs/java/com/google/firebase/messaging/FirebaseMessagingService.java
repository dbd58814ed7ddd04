// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a push service needing Google's
// servers): a plain bound-less Service whose callbacks are no-ops; a host or test delivers messages and
// tokens by calling onMessageReceived / onNewToken on the created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Firebase never calls the callbacks here, unlike the real service, which receives pushes
        // and tokens and delivers them itself.
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
