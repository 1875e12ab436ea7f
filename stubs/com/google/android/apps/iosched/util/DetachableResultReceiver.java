// Stand-in for the DetachableResultReceiver helper from Google's I/O schedule sample code, which no
// registry serves: a ResultReceiver that passes each result to the Receiver it holds and drops
// results while none is set.
package com.google.android.apps.iosched.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class DetachableResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public void clearReceiver() {
        receiver = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        Receiver current = receiver;
        if (current != null) {
            current.onReceiveResult(resultCode, resultData);
        }
    }
}
