/*
 * Stand-in for the Bluetooth radio around the board: each RFCOMM socket the app creates is a new
 * one served by the board stand-in at that address, and a discovery reports the boards in range,
 * then finishes, as the system's broadcasts would.
 */
package board;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class BluetoothStandIn {
    private BluetoothStandIn() {
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // Ignores uuid, unlike Android, which connects to the service with that UUID; any UUID
            // reaches this address's board.
            BoardStandIn board = BoardStandIn.BLUETOOTH.get(device.getAddress());
            if (board != null) board.serve(socket);
            return socket;
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            if (started) new Handler(Looper.getMainLooper()).post(() -> {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Reports every registered board, in range or not, then finishes at once, unlike
                // Android's radio scan.
                for (String address : BoardStandIn.BLUETOOTH.keySet())
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            });
            return started;
        }
    }
}
