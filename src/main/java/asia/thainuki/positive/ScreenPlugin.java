package asia.thainuki.positive;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Плагин экрана: MainActivity регистрирует его под именем "Screen"; методов у него нет.
 */
@CapacitorPlugin(name = "Screen")
public class ScreenPlugin extends Plugin {}
