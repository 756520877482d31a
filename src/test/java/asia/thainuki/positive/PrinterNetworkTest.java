/*
 * Tests the Printer plugin's TCP methods print, probe and scan with real sockets on 127.0.0.1.
 * Before each test, printer listens on a free port, and closedPort is a port whose listener was
 * closed at once, so connections to it are refused. printer is closed after each test. print
 * should deliver the decoded Base64 bytes whole, probe reports whether a connect succeeds, and
 * scan should find exactly one host that accepts.
 */
package asia.thainuki.positive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 7 to 9: a TCP listener on 127.0.0.1 is the network printer. */
public class PrinterNetworkTest extends BridgeTest {

    private ServerSocket printer;
    private int closedPort;

    @Before
    public void openPrinter() throws Exception {
        // Bound to 127.0.0.1 alone: the other 127.0.0.x refuse.
        printer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Port 0 lets the system pick a free port. Closing the listener at once leaves closedPort
        // with nothing listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
    }

    @After
    public void closePrinter() throws Exception {
        // Closing after each test frees the port, and ends any accept still waiting.
        printer.close();
    }

    /**
     * Host and port options for print and probe; callers add data where it is needed.
     */
    private JSONObject at(int port) throws Exception {
        return new JSONObject().put("host", "127.0.0.1").put("port", port);
    }

    @Test
    public void printSendsTheDecodedBytesWhole() throws Exception {
        // 10000 bytes with seed 7, so the same job is sent on every run.
        byte[] job = new byte[10000];
        new Random(7).nextBytes(job);
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // transferTo reads to end of stream, so the future completes only after the plugin
                // closes the connection. Comparing the whole array then shows that nothing was
                // lost or added.
                in.transferTo(bytes);
                return bytes.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JSONObject options = at(printer.getLocalPort()).put("data", Base64.encodeToString(job, Base64.DEFAULT));
        // sent is the decoded length, 10000.
        assertEquals(job.length, resolved("Printer", "print", options).getInt("sent"));
        assertArrayEquals(job, received.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void printRejectsAMissingHostOrDataAndAFailedConnect() throws Exception {
        // No host rejects, and so does no data; their codes are not fixed here.
        rejected("Printer", "print", new JSONObject().put("data", "AAAA"));
        rejected("Printer", "print", at(printer.getLocalPort()));

        // The JVM's texts carry no errno names, so a refused connect is PRINT_FAILED here.
        JSONObject error = rejected("Printer", "print", at(closedPort).put("data", "AAAA"));
        assertEquals("PRINT_FAILED", error.getString("code"));
        // The code is given both on the error and inside its data, where detail carries the
        // system's message, here with "refused".
        assertEquals("PRINT_FAILED", error.getJSONObject("data").getString("code"));
        assertTrue(error.toString(), error.getJSONObject("data").getString("detail").contains("refused"));
    }

    @Test
    public void probeTellsWhetherThePortAccepts() throws Exception {
        assertEquals(true, resolved("Printer", "probe", at(printer.getLocalPort())).getBoolean("ok"));
        // A refused port resolves with ok false instead of rejecting.
        assertEquals(false, resolved("Printer", "probe", at(closedPort)).getBoolean("ok"));
        // A probe without a host rejects.
        rejected("Printer", "probe", new JSONObject().put("port", closedPort));
    }

    @Test
    public void scanListsExactlyTheHostsThatAccept() throws Exception {
        JSONObject options = new JSONObject().put("prefix", "127.0.0.").put("port", printer.getLocalPort());
        assertFound(resolved("Printer", "scan", options));
    }

    @Test
    public void scanWithoutPrefixTakesTheWifiNetworksPrefix() throws Exception {
        // The host's part: a Wi-Fi network whose address is on 127.0.0.x, and no other network.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // 100 is just the handle of the simulated network.
        Network wifi = ShadowNetwork.newInstance(100);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.9/24"));
        // Robolectric's default networks are removed, so the Wi-Fi network is the only one to take
        // a prefix from.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        shadowOf(connectivity).setLinkProperties(wifi, link);
        // Only so may the scan run: it must not fall back to the machine's own subnet.
        assertArrayEquals(new Network[] { wifi }, connectivity.getAllNetworks());
        assertEquals("127.0.0.9", connectivity.getLinkProperties(wifi).getLinkAddresses().get(0).getAddress().getHostAddress());
        assertTrue(connectivity.getNetworkCapabilities(wifi).hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

        assertFound(resolved("Printer", "scan", new JSONObject().put("port", printer.getLocalPort())));
    }

    private void assertFound(JSONObject answer) throws Exception {
        assertEquals("127.0.0.", answer.getString("prefix"));
        JSONArray printers = answer.getJSONArray("printers");
        assertEquals(printers.toString(), 1, printers.length());
        assertEquals("127.0.0.1", printers.getJSONObject(0).getString("host"));
        assertEquals(printer.getLocalPort(), printers.getJSONObject(0).getInt("port"));
    }
}
