/*
 * Checks that MainActivity, after setup, has registered the Printer, KeepAlive and Screen plugins.
 * It also checks that the window is laid out edge to edge, with content under transparent bars
 * whose light-bar flags make their icons draw dark.
 */
package asia.thainuki.positive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startsTheBridgeWithThePluginsEdgeToEdge() throws Exception {
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("Printer"));
        assertNotNull(bridge.getPlugin("KeepAlive"));
        assertNotNull(bridge.getPlugin("Screen"));
        // The answer arriving through the bridge shows that the plugin is callable, and not just
        // registered.
        assertEquals(true, resolved("KeepAlive", "available", new JSONObject()).getBoolean("available"));

        Window window = activity.getWindow();
        // false lets the content draw behind the status and navigation bars.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        int flags = window.getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
    }
}
