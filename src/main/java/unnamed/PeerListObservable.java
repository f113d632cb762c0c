package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

/**
 * Emits the Wi-Fi Direct peer list each time the system broadcasts that it has changed, as carried
 * by the broadcast. The receiver is registered on subscribe and unregistered on dispose; it never
 * completes.
 */
public final class PeerListObservable extends Observable<List<WifiP2pDevice>> {
    private final Context context;

    public PeerListObservable(Context context) {
        this.context = context;
    }

    @Override
    protected void subscribeActual(Observer<? super List<WifiP2pDevice>> observer) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                observer.onNext(peers == null
                        ? Collections.<WifiP2pDevice>emptyList()
                        : new ArrayList<>(peers.getDeviceList()));
            }
        };
        observer.onSubscribe(Disposables.fromAction(() -> context.unregisterReceiver(receiver)));
        context.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }
}
