/*
 * Tests the Printer plugin's Bluetooth methods btState, btList and btPrint against Robolectric's
 * adapter. Before each test the adapter is on, and two bonded devices are listed in a fixed order:
 * a nameless phone first, then a printer named Кухня with the imaging major class. Only the
 * printer's own bond state is BOND_BONDED. BLUETOOTH_CONNECT is given either through grant, or
 * through answerPermission, which waits for the plugin's request on the bridge's thread and
 * returns the user's answer the way the system does.
 */
package asia.thainuki.positive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Jobs 10 to 12: Robolectric's adapter, paired devices and RFCOMM socket are the device's side. */
public class PrinterBluetoothTest extends BridgeTest {

    /**
     * Device addresses; PHONE also shows up as the phone's name in btList, because the phone has
     * none.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String PHONE = "66:77:88:99:AA:BB";

    private BluetoothAdapter adapter;

    @Before
    public void pairDevices() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The phone is paired first, and has no name.
        BluetoothDevice phone = adapter.getRemoteDevice(PHONE);
        // A phone-class device is listed with printer false.
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PHONE));
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Кухня");
        // The imaging major class is the Bluetooth class printers belong to, and btList marks this
        // device with printer true.
        shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        // Only the printer gets BOND_BONDED. The phone is in the bonded set but not bonded itself,
        // which is why btPrint to PHONE rejects with BT_NOT_PAIRED.
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        // The insertion order puts the phone first, so btList's printer-first order must come from
        // the plugin and not from the adapter.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(phone, printer)));
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The user's answer to the plugin's permission request. */
    private void answerPermission(boolean granted) throws Exception {
        // The request is made on the bridge's thread: wait until it is through.
        CountDownLatch requested = new CountDownLatch(1);
        // The bridge's thread runs tasks in order, so this countdown runs only after the plugin's
        // request, which was posted earlier.
        activity.getBridge().execute(requested::countDown);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        // The grant goes in before the result is dispatched, so a later permission check agrees
        // with the answer.
        if (granted) grant();
        // The system's way back, which also ends the activity's pending request.
        Intent result = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // The "@android:requestPermissions:" who-string routes the result to the activity's
        // permission callback, which ends the pending request and resumes the plugin call.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
    }

    @Test
    public void btStateTellsSupportPowerAndPermission() throws Exception {
        grant();
        JSONObject state = resolved("Printer", "btState", new JSONObject());
        // Key order and values are compared as an exact string.
        assertEquals("{\"supported\":true,\"enabled\":true,\"permission\":true}", state.toString());

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        state = resolved("Printer", "btState", new JSONObject());
        assertEquals("{\"supported\":true,\"enabled\":false,\"permission\":false}", state.toString());

        grant();
        // With Bluetooth unsupported, btState still resolves, with supported false, while btList
        // rejects with BT_UNSUPPORTED.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(false, resolved("Printer", "btState", new JSONObject()).getBoolean("supported"));
        assertEquals("BT_UNSUPPORTED", rejected("Printer", "btList", new JSONObject()).getString("code"));
    }

    @Test
    public void btListPutsPrintersFirst() throws Exception {
        grant();
        JSONArray devices = resolved("Printer", "btList", new JSONObject()).getJSONArray("devices");
        // The printer comes first even though it was bonded second, and the phone's address stands
        // in its name field.
        assertEquals("[{\"address\":\"" + PRINTER + "\",\"name\":\"Кухня\",\"printer\":true},"
            + "{\"address\":\"" + PHONE + "\",\"name\":\"" + PHONE + "\",\"printer\":false}]", devices.toString());
    }

    @Test
    public void btListAsksForThePermissionAndGoesOnWithTheAnswer() throws Exception {
        // post does not wait, so the call stays pending until answerPermission replies.
        String denied = post("Printer", "btList", new JSONObject());
        answerPermission(false);
        assertEquals("BT_PERMISSION", error(answer(denied)).getString("code"));

        String granted = post("Printer", "btList", new JSONObject());
        answerPermission(true);
        assertEquals(2, data(answer(granted)).getJSONArray("devices").length());

        // The permission is held by now, so turning the adapter off alone gives BT_OFF.
        shadowOf(adapter).setEnabled(false);
        assertEquals("BT_OFF", rejected("Printer", "btList", new JSONObject()).getString("code"));
    }

    @Test
    public void btPrintWritesTheDecodedBytesToTheSppSocket() throws Exception {
        grant();
        byte[] job = new byte[3000];
        // The seed makes the 3000 bytes the same on every run.
        new Random(3).nextBytes(job);
        // Robolectric hands every RFCOMM socket out as one: the test reads what the plugin writes.
        BluetoothSocket socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The reader starts before the call and blocks until all 3000 bytes have arrived, so every
        // written byte is compared.
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try {
                return shadowOf(socket).getOutputStreamSink().readNBytes(job.length);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Base64.DEFAULT wraps lines, so the 4000 characters for 3000 bytes span 53 lines of at
        // most 76, and the plugin must decode them through the line breaks.
        JSONObject options = new JSONObject().put("address", PRINTER).put("data", Base64.encodeToString(job, Base64.DEFAULT));
        // sent counts decoded bytes, 3000, not the 4000 Base64 characters.
        assertEquals(job.length, resolved("Printer", "btPrint", options).getInt("sent"));
        assertArrayEquals(job, received.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void btPrintRejectsWhatItCannotPrint() throws Exception {
        // "AAAA" decodes to three zero bytes.
        JSONObject job = new JSONObject().put("address", PRINTER).put("data", "AAAA");
        // Without BLUETOOTH_CONNECT, even a complete job rejects with BT_PERMISSION.
        assertEquals("BT_PERMISSION", rejected("Printer", "btPrint", job).getString("code"));

        grant();
        // A missing address and missing data both reject; their codes are not fixed here.
        rejected("Printer", "btPrint", new JSONObject().put("data", "AAAA"));
        rejected("Printer", "btPrint", new JSONObject().put("address", PRINTER));
        JSONObject unpaired = new JSONObject().put("address", PHONE).put("data", "AAAA");
        // PHONE is in the bonded set, but its own bond state is not BOND_BONDED.
        assertEquals("BT_NOT_PAIRED", rejected("Printer", "btPrint", unpaired).getString("code"));

        shadowOf(adapter).setEnabled(false);
        assertEquals("BT_OFF", rejected("Printer", "btPrint", job).getString("code"));
    }
}
