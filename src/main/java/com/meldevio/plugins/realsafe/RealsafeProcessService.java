/*
 * Bound Android service that accepts integer command codes through a Messenger. Each bind shows a
 * toast and creates a fresh Messenger around a new handler. The handler logs every code, shows a
 * toast for activate, ignores the other known codes and passes unknown codes to Handler.
 */
package com.meldevio.plugins.realsafe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import timber.log.Timber;

public class RealsafeProcessService extends Service {
    static final int MSG_ACTIVATE = 1;
    static final int MSG_DEACTIVATE = 2;
    static final int MSG_TRIGGER = 3;
    static final int MSG_CANCEL = 4;
    static final int MSG_RESET = 5;
    static final int MSG_GET_LOGS = 6;

    Messenger mMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        Toast.makeText(getApplicationContext(),"binding",Toast.LENGTH_SHORT).show();
        // The no-argument Handler constructor binds to the calling thread's looper, and onBind
        // runs on the main thread, so messages are handled there.
        mMessenger = new Messenger(new IncomingHandler(this));
        return mMessenger.getBinder();
    }

    static class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        private Context applicationContext;

        IncomingHandler(Context context) {
            // Keeps the application context rather than the service itself, so the handler does
            // not hold the service instance.
            applicationContext = context.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            Timber.d("RST in process: %s", msg.what);

            switch (msg.what) {
                case MSG_ACTIVATE:
                    Toast.makeText(applicationContext, "hello!", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_DEACTIVATE:
                    break;
                case MSG_TRIGGER:
                    break;
                case MSG_CANCEL:
                    break;
                case MSG_RESET:
                    break;
                case MSG_GET_LOGS:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
