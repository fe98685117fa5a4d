/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid), which no registry
 * serves here: only the members that the app calls. Nothing refreshes tokens on its own; a run or a test
 * calls onTokenRefresh().
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when this install's token changes; the app overrides it. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
