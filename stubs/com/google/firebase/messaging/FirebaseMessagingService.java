// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose push callbacks the
// subclass overrides; with no push server here, a caller hands messages and tokens in directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
