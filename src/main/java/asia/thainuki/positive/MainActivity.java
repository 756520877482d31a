package asia.thainuki.positive;

import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Single Capacitor activity hosting the WebView; also the target of the order notification's tap
 * intent.
 */
public class MainActivity extends BridgeActivity {

    // Edge-to-edge layout with transparent status and navigation bars and
    // dark system icons over the light UI.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Регистрируем кастомные плагины до super.onCreate().
        registerPlugin(PrinterPlugin.class);
        registerPlugin(KeepAlivePlugin.class);
        registerPlugin(ScreenPlugin.class);
        // The bridge collects registered plugins inside super.onCreate(); a plugin registered
        // after it would not be reachable from JS.
        super.onCreate(savedInstanceState);

        // decorFitsSystemWindows=false: the WebView spans the whole screen and
        // CSS env(safe-area-inset-*) returns the real bar heights; the bars
        // themselves are fully transparent.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // appearanceLight* = true means the system icons are drawn dark.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
            getWindow(),
            getWindow().getDecorView()
        );
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }
}
