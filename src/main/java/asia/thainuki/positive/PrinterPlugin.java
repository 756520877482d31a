/*
 * Sends raw print jobs, decoded from base64, to printers over TCP or classic Bluetooth RFCOMM, and
 * finds TCP printers by trying every host of a /24 subnet. Network and Bluetooth I/O runs on newly
 * started threads, so each plugin method returns at once and the call is settled from that worker.
 * TCP sockets come from localSocketFactory, which ties them to a Wi-Fi or Ethernet network when
 * one exists, and localPrefix derives the scanned subnet from that same network. Bluetooth methods
 * check the BLUETOOTH_CONNECT permission, the adapter and the pairing, and reject through
 * rejectCode with codes such as BT_OFF, so the caller reads error.code.
 */
package asia.thainuki.positive;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * Печать на принтеры: сырые данные (base64) по TCP на сетевой принтер
 * и по классическому Bluetooth SPP (RFCOMM) на спаренный принтер.
 * Также поиск сетевых принтеров сканированием подсети.
 */
@CapacitorPlugin(
    name = "Printer",
    permissions = { @Permission(alias = "bluetooth", strings = { "android.permission.BLUETOOTH_CONNECT" }) }
)
public class PrinterPlugin extends Plugin {

    // Классический SPP UUID.
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /** TCP-порт принтеров по умолчанию. */
  private static final int DEFAULT_PORT = 9100;

  /** Таймаут TCP-коннекта при сканировании. */
  private static final int SCAN_TIMEOUT_MS = 400;

  /** Таймаут TCP-коннекта при печати. */
  private static final int PRINT_TIMEOUT_MS = 5000;

  // Сокеты создаём в сети Wi-Fi/Ethernet, если она есть, иначе — фабрикой по умолчанию.
  private SocketFactory localSocketFactory() {
    // Tying the socket to the LAN network keeps the connection off mobile data when mobile data is
    // the default route, because the printer is only reachable on the local network.
    Network network = localNetwork();
    return (network != null) ? network.getSocketFactory() : SocketFactory.getDefault();
  }

  private Network localNetwork() {
    try {
      ConnectivityManager cm =
          (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return null;
      // Returns the first Wi-Fi or Ethernet network in the order getAllNetworks lists them. Any
      // exception becomes null, and callers then fall back to the default factory.
      for (Network network : cm.getAllNetworks()) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps != null
            && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
          return network;
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Scan `prefix` (first 3 octets) on `port` for open printer accepting connections.
   * Чистый TCP-скан.
   */
  @PluginMethod
  public void scan(PluginCall call) {
    final int port = call.getInt("port", DEFAULT_PORT);
    final String requestedPrefix = call.getString("prefix");
    new Thread(() -> {
      try {
        String prefix = requestedPrefix != null ? requestedPrefix : localPrefix();
        if (prefix == null) {
          call.reject(
              "Не удалось определить свою сеть — планшет не подключён к Wi-Fi?");
          return;
        }
        // 254 probes on 32 threads, each bounded by the 400 ms connect timeout, need at most 8
        // rounds, which is about 3.2 s in the worst case.
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<String>> futures = new ArrayList<>();
        for (int i = 1; i <= 254; i++) {
          final String host = prefix + i;
          futures.add(
              pool.submit(
                  () -> {
                    if (reachable(host, port)) return host;
                    return null;
                  }));
        }
        JSArray printers = new JSArray();
        for (Future<String> f : futures) {
          try {
            // Futures are read in submission order, so printers come back in ascending host order.
            // A probe not done within its 1000 ms wait, or one that failed, is dropped without
            // error.
            String host = f.get(1000, TimeUnit.MILLISECONDS);
            if (host != null) {
              JSObject p = new JSObject();
              p.put("host", host);
              p.put("port", port);
              printers.put(p);
            }
          } catch (Exception ignored) {
          }
        }
        // shutdownNow interrupts probes still pending, so no worker threads outlive the scan.
        pool.shutdownNow();
        JSObject ret = new JSObject();
        ret.put("prefix", prefix);
        ret.put("printers", printers);
        call.resolve(ret);
      } catch (Exception e) {
        call.reject("Поиск не удался: " + e.getMessage());
      }
    }).start();
  }

  /** Проверка, принимает ли `host:port` TCP-соединения. */
  @PluginMethod
  public void probe(PluginCall call) {
    final String host = call.getString("host");
    final int port = call.getInt("port", DEFAULT_PORT);
    if (host == null) {
      call.reject("Не указан адрес принтера");
      return;
    }
    new Thread(() -> {
      JSObject ret = new JSObject();
      // A host counts as reachable only if it connects within the 400 ms scan timeout. Once a host
      // is given, the call always resolves and never rejects.
      ret.put("ok", reachable(host, port));
      call.resolve(ret);
    }).start();
  }

  /** Печать сырых данных (base64) по TCP на `host:port`. Возвращает число отправленных байт. */
  @PluginMethod
  public void print(PluginCall call) {
    final String host = call.getString("host");
    final int port = call.getInt("port", DEFAULT_PORT);
    final String b64 = call.getString("data");
    if (host == null || b64 == null) {
      call.reject("Нужны адрес принтера и данные для печати");
      return;
    }
    new Thread(() -> {
      Socket socket = null;
      try {
        // Invalid base64 throws IllegalArgumentException here; its message matches none of the
        // substrings below, so it ends up as PRINT_FAILED.
        byte[] raw = Base64.decode(b64, Base64.DEFAULT);
        socket = localSocketFactory().createSocket();
        // If the 5000 ms connect times out, the exception message contains "timed out", which maps
        // to PRINTER_TIMEOUT below.
        socket.connect(new InetSocketAddress(host, port), PRINT_TIMEOUT_MS);
        // При close() ждём до 5 с, пока уйдут неотправленные данные.
        socket.setSoLinger(true, 5);

        OutputStream os = socket.getOutputStream();
        // Пишем кусками по 4 КБ.
        final int CHUNK = 4 * 1024;
        // A 10000-byte job is written as 4096, 4096 and 1808 bytes, with a flush after each write.
        for (int i = 0; i < raw.length; i += CHUNK) {
          int len = Math.min(CHUNK, raw.length - i);
          os.write(raw, i, len);
          os.flush();
        }
        // Пауза перед закрытием сокета, зависящая от размера задания (не больше 3 с).
        long drainMs = Math.min(3000, 300 + (long) raw.length / 10);
        // The socket stays open while the printer takes in the data. A 10000-byte job waits 300 +
        // 1000 = 1300 ms, and any job of 27000 bytes or more waits the 3000 ms cap.
        Thread.sleep(drainMs);

        JSObject ret = new JSObject();
        ret.put("sent", raw.length);
        call.resolve(ret);
      } catch (Exception e) {
        // String.valueOf turns a null message into "null", so the contains checks cannot throw.
        // The error class is chosen by errno names found in the message text.
        String msg = String.valueOf(e.getMessage());
        String code;
        if (msg.contains("EHOSTUNREACH") || msg.contains("ENETUNREACH")) {
          code = "PRINTER_UNREACHABLE";
        } else if (msg.contains("ECONNREFUSED")) {
          code = "PRINTER_REFUSED";
        } else if (msg.contains("timed out") || msg.contains("ETIMEDOUT")) {
          code = "PRINTER_TIMEOUT";
        } else {
          code = "PRINT_FAILED";
        }
        JSObject info = new JSObject();
        info.put("code", code);
        info.put("detail", msg);
        // Code and message are both the code string, and the extra data carries the code plus the
        // raw message as detail.
        call.reject(code, code, null, info);
      } finally {
        if (socket != null) {
          try {
            // Close errors are ignored because the call has already been settled by this point.
            socket.close();
          } catch (Exception ignored) {
          }
        }
      }
    }).start();
  }

  // ====== Bluetooth SPP: инфраструктура ======

  /** Адаптер Bluetooth на этом устройстве, или null. */
  private BluetoothAdapter btAdapter() {
    try {
      BluetoothManager mgr =
          (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      // Both a missing BluetoothManager and any exception give null, which callers report as
      // BT_UNSUPPORTED.
      return (mgr != null) ? mgr.getAdapter() : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** На Android 12+ (API 31) нужно runtime-разрешение BLUETOOTH_CONNECT; true, если оно не выдано. */
  private boolean needsBtPermission() {
    // Below API 31 this is always false, because no runtime Bluetooth permission is requested
    // there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED;
  }

  private void rejectCode(PluginCall call, String code, String detail) {
    JSObject info = new JSObject();
    info.put("code", code);
    // detail is never null, so JavaScript always receives a string.
    info.put("detail", detail != null ? detail : "");
    call.reject(code, code, null, info);
  }

  /** Есть ли Bluetooth-адаптер на устройстве, включён ли он и выдано ли разрешение. */
  @PluginMethod
  public void btState(PluginCall call) {
    BluetoothAdapter adapter = btAdapter();
    boolean enabled = false;
    try {
      // On API 31 and later, isEnabled can throw SecurityException without the permission, so
      // enabled stays false in that case.
      enabled = adapter != null && adapter.isEnabled();
    } catch (SecurityException ignored) {
      // без разрешения считаем выключенным; см. поле "permission" ниже
    }
    JSObject ret = new JSObject();
    ret.put("supported", adapter != null);
    ret.put("enabled", enabled);
    ret.put("permission", !needsBtPermission());
    call.resolve(ret);
  }

  /**
   * Спаренные Bluetooth-устройства. Принтеры (major class IMAGING, 0x0600)
   * идут в списке первыми.
   */
  @PluginMethod
  public void btList(PluginCall call) {
    if (needsBtPermission()) {
      // Capacitor calls back the method named in the string with this same call, so that string
      // must match btPermissionAnswered.
      requestPermissionForAlias("bluetooth", call, "btPermissionAnswered");
      return;
    }
    listBonded(call);
  }

  @PermissionCallback
  private void btPermissionAnswered(PluginCall call) {
    // The permission state is checked again rather than assumed from the dialog, and a denial
    // rejects with BT_PERMISSION.
    if (needsBtPermission()) {
      rejectCode(call, "BT_PERMISSION", null);
      return;
    }
    listBonded(call);
  }

  private void listBonded(PluginCall call) {
    BluetoothAdapter adapter = btAdapter();
    if (adapter == null) {
      rejectCode(call, "BT_UNSUPPORTED", null);
      return;
    }
    try {
      if (!adapter.isEnabled()) {
        rejectCode(call, "BT_OFF", null);
        return;
      }
      // A null set is treated as no paired devices, and the call resolves with an empty list.
      Set<BluetoothDevice> bonded = adapter.getBondedDevices();
      List<JSObject> printers = new ArrayList<>();
      List<JSObject> others = new ArrayList<>();
      if (bonded != null) {
        for (BluetoothDevice d : bonded) {
          BluetoothClass deviceClass = d.getBluetoothClass();
          // Only the major class IMAGING counts as a printer; a device without a class goes into
          // the others list.
          boolean looksLikePrinter =
              deviceClass != null
                  && deviceClass.getMajorDeviceClass()
                      == BluetoothClass.Device.Major.IMAGING;
          JSObject entry = new JSObject();
          entry.put("address", d.getAddress());
          String name = d.getName();
          // When a device has no name, its address is used as the name.
          entry.put("name", (name != null) ? name : d.getAddress());
          entry.put("printer", looksLikePrinter);
          (looksLikePrinter ? printers : others).add(entry);
        }
      }
      JSArray arr = new JSArray();
      // Printers come first, then the other devices, each group in the bonded set's iteration
      // order.
      for (JSObject o : printers) arr.put(o);
      for (JSObject o : others) arr.put(o);
      JSObject ret = new JSObject();
      ret.put("devices", arr);
      call.resolve(ret);
    } catch (SecurityException e) {
      rejectCode(call, "BT_PERMISSION", e.getMessage());
    } catch (Exception e) {
      rejectCode(call, "PRINT_FAILED", e.getMessage());
    }
  }

  // ====== Bluetooth SPP: печать ======

  /** Печать задания (base64) на спаренный классический Bluetooth-принтер `address` (SPP). */
  @PluginMethod
  public void btPrint(PluginCall call) {
    final String address = call.getString("address");
    final String b64 = call.getString("data");
    if (address == null || b64 == null) {
      call.reject("Нужны адрес принтера и данные для печати");
      return;
    }
    // Within this class, only btList asks for the permission; here a missing grant is rejected at
    // once without a prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && getPermissionState("bluetooth") != PermissionState.GRANTED) {
      rejectCode(call, "BT_PERMISSION", null);
      return;
    }
    new Thread(() -> {
      BluetoothSocket socket = null;
      try {
        BluetoothAdapter adapter = btAdapter();
        if (adapter == null) {
          rejectCode(call, "BT_UNSUPPORTED", null);
          return;
        }
        if (!adapter.isEnabled()) {
          rejectCode(call, "BT_OFF", null);
          return;
        }
        // checkBluetoothAddress expects the form "00:11:22:AA:BB:CC" with uppercase letters. Any
        // other form is reported as BT_NOT_PAIRED, with the address as detail.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
          rejectCode(call, "BT_NOT_PAIRED", address);
          return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // getRemoteDevice gives an object for any valid address, so the bond state decides whether
        // the device is paired.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
          rejectCode(call, "BT_NOT_PAIRED", address);
          return;
        }
        try {
          // Device discovery slows RFCOMM connection setup, so it is stopped before connecting.
          adapter.cancelDiscovery();
        } catch (SecurityException ignored) {
          // без разрешения поиск не отменить — продолжаем
        }
        try {
          // A connect failure is reported as BT_CONNECT_FAILED rather than the general
          // PRINT_FAILED.
          socket = connectSpp(device);
        } catch (IOException e) {
          rejectCode(call, "BT_CONNECT_FAILED", e.getMessage());
          return;
        }
        byte[] raw = Base64.decode(b64, Base64.DEFAULT);
        OutputStream os = socket.getOutputStream();
        final int CHUNK = 1024;
        // Пишем кусками по 1 КБ.
        for (int i = 0; i < raw.length; i += CHUNK) {
          os.write(raw, i, Math.min(CHUNK, raw.length - i));
          os.flush();
        }
        // Пауза перед закрытием сокета, зависящая от размера задания (не больше 6 с).
        Thread.sleep(Math.min(6000, (long) raw.length / 8 + 500));

        // The sleep above waits length/8 + 500 ms: a 4000-byte job waits 1000 ms, and any job of
        // 44000 bytes or more reaches the 6000 ms cap.
        JSObject ret = new JSObject();
        ret.put("sent", raw.length);
        call.resolve(ret);
      } catch (SecurityException e) {
        // This catch comes before the general one, so a permission lost during printing still maps
        // to BT_PERMISSION.
        rejectCode(call, "BT_PERMISSION", e.getMessage());
      } catch (Exception e) {
        rejectCode(call, "PRINT_FAILED", e.getMessage());
      } finally {
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception ignored) {
          }
        }
      }
    }).start();
  }

  /**
   * Открывает RFCOMM-сокет по SPP_UUID. Если не удалось — пробует скрытый
   * createRfcommSocket (канал 1) через reflection; если его нет, бросает
   * первое исключение.
   */
  private BluetoothSocket connectSpp(BluetoothDevice device) throws IOException {
    try {
      return opened(device.createRfcommSocketToServiceRecord(SPP_UUID));
    } catch (IOException first) {
      BluetoothSocket fallback;
      try {
        Method m = device.getClass().getMethod("createRfcommSocket", int.class);
        fallback = (BluetoothSocket) m.invoke(device, 1);
      } catch (Exception ignore) {
        throw first;
      }
      // If the fallback socket also fails to connect, its own IOException propagates, not the
      // first one.
      return opened(fallback);
    }
  }

  private BluetoothSocket opened(BluetoothSocket socket) throws IOException {
    try {
      // A socket that fails to connect is closed before the exception is rethrown, so callers only
      // ever receive connected sockets.
      socket.connect();
      return socket;
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      throw e;
    }
  }

  /** Первые три октета своего IPv4-адреса с точкой на конце, или null. */
  private String localPrefix() {
    // Сначала адрес сети Wi-Fi/Ethernet, затем любой поднятый не-loopback интерфейс.
    try {
      ConnectivityManager cm =
          (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      Network n = localNetwork();
      if (cm != null && n != null) {
        LinkProperties lp = cm.getLinkProperties(n);
        if (lp != null) {
          for (LinkAddress la : lp.getLinkAddresses()) {
            String hostAddr = la.getAddress().getHostAddress();
            if (hostAddr != null && !hostAddr.contains(":")) {
              int dot = hostAddr.lastIndexOf('.');
              if (dot > 0) return hostAddr.substring(0, dot + 1);
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
    try {
      // The fallback takes the first non-loopback IPv4 address in interface enumeration order,
      // whichever network that interface belongs to.
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nic.isUp() || nic.isLoopback()) continue;
        for (InetAddress addr : Collections.list(nic.getInetAddresses())) {
          if (addr.isLoopbackAddress()) continue;
          String hostAddr = addr.getHostAddress();
          if (hostAddr == null || hostAddr.contains(":")) continue;
          int dot = hostAddr.lastIndexOf('.');
          if (dot > 0) return hostAddr.substring(0, dot + 1);
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  private boolean reachable(String host, int port) {
    // try-with-resources closes the probe socket whether the connect succeeds or fails. Any
    // failure, including a timeout, counts as unreachable.
    try (Socket s = localSocketFactory().createSocket()) {
      s.connect(new InetSocketAddress(host, port), SCAN_TIMEOUT_MS);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
