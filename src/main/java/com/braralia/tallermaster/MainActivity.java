/*
 * Hosts a Capacitor bridge WebView that loads a remote web app from a server URL kept in shared
 * preferences, and swaps in a bundled offline page when a remote load does not complete within a
 * timeout. Each remote load arms the watchdog and schedules a burst of delayed script injections:
 * a Capacitor stub, a link interceptor, and mobile CSS, config and navigation scripts read from
 * assets. Page-started, commit-visible and loaded events cancel or restart the watchdog, repeat
 * the injections and hide the splash screen. A JavaScript interface lets the page save files,
 * share the last saved file through WhatsApp, print, change the server and make JSON POSTs. The
 * back button first asks the page to close its own overlays, and only shows an exit dialog when
 * nothing was handled.
 */
package com.braralia.tallermaster;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import com.capacitorjs.plugins.splashscreen.SplashScreen;
import com.capacitorjs.plugins.splashscreen.SplashScreenSettings;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  private static final String TAG = "TallerMaster";
  /**
   * Preferences file and key that hold the server URL chosen from the offline page;
   * obtenerServerUrl returns DEFAULT_SERVER_URL whenever the key is absent.
   */
  private static final String PREF_NAME = "tm_local_prefs";
  private static final String KEY_SERVER_URL = "server_url";
  private static final String DEFAULT_SERVER_URL = "http://192.168.100.92:4000";

  /**
   * Main-looper handler, so the watchdog and every delayed injection run on the UI thread where
   * WebView calls are allowed; removeCallbacks(timeoutRunnable) only cancels the watchdog, never
   * the queued injections.
   */
  private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
  /**
   * pageLoadCompleted turns true when a remote page commits or loads; fallbackLoaded turns true
   * once the watchdog shows the offline page, which also makes every pending delayed injection
   * skip its work. Both are reset before each new remote load.
   */
  private boolean pageLoadCompleted = false;
  private boolean fallbackLoaded = false;

  /**
   * Window between the start of a remote load and the offline fallback; it restarts on every
   * remote onPageStarted, so a redirect begins a fresh 35 s count.
   */
  private static final long LOAD_TIMEOUT_MS = 35000;

  // Delays progresivos (en ms) para reintentar las inyecciones tempranas post-carga
  private final int[] retryDelays = { 300, 700, 1200, 1800, 2600, 3600, 5000, 7000, 10000 };

  // Ultimo archivo guardado, para poder adjuntarlo a WhatsApp.
  // Se consume (se borra) al usarlo para que nunca se reutilice una imagen vieja.
  private static final long IMAGEN_VIGENTE_MS = 120000; // 2 minutos
  /**
   * Volatile because these are written by guardarArchivo and read by compartirImagenEnWhatsApp,
   * both reached from JavaScript interface calls that run off the UI thread; they are set for any
   * saved file type, not only images.
   */
  private volatile Uri ultimaImagenUri = null;
  private volatile String ultimoArchivoMime = "image/png";
  private volatile long ultimaImagenMs = 0;

  private final Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      // Acts only if no remote page completed and no fallback is already showing. Setting
      // fallbackLoaded first stops the delayed injections from running against the offline page.
      if (!pageLoadCompleted && !fallbackLoaded) {
        fallbackLoaded = true;
        Log.w(TAG, "WATCHDOG: Carga remota excedio los 35s sin finalizar. Mostrando pantalla offline de reintento.");
        // The splash is hidden before the asset page loads, so the retry screen is visible at
        // once.
        ocultarSplashScreen();
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
          webView.loadUrl("file:///android_asset/public/index.html");
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must run first: BridgeActivity builds the bridge here, and getBridge() below depends on it.
    super.onCreate(savedInstanceState);

    // Manejar botón nativo de retroceso
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Without a WebView there is nothing to step back through, so the activity closes
        // directly.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
          finish();
          return;
        }

        // 1. Inyectar validación JS interna para cerrar modales, overlays o el menu lateral
        // 2. Si la app HTML emite una acción custom, manejarla; de lo contrario preguntar salida
        String jsCheckModal = "(function() { " +
            " if (window.__tmHandleNativeBack && window.__tmHandleNativeBack() === true) { return 'HANDLED'; } " +
            " " +
            " var sidebar = document.querySelector('.sidebar.open'); " +
            " if (sidebar) { " +
            "   if (typeof window.closeMobileSidebar === 'function') { window.closeMobileSidebar(); } " +
            "   else { sidebar.classList.remove('open'); } " +
            "   var overlay = document.getElementById('mobile-overlay'); " +
            "   if (overlay) { overlay.style.display = 'none'; } " +
            "   return 'MODAL_CLOSED'; " +
            " } " +
            " " +
            " var modals = Array.from(document.querySelectorAll('.cf-modal-overlay, .settings-modal-overlay, [id$=\"-modal\"], [id*=\"-modal\"]')) " +
            "   .filter(function(el) { var style = window.getComputedStyle(el); return style && style.display !== 'none' && style.visibility !== 'hidden' && style.opacity !== '0'; }); " +
            " if (modals.length > 0) { " +
            "   var topModal = modals[modals.length - 1]; " +
            "   var closeBtn = topModal.querySelector('.btn-close, .modal-close, button[onclick*=\"close\" i], button[onclick*=\"Close\" i]'); " +
            "   if (closeBtn) { closeBtn.click(); return 'MODAL_CLOSED'; } " +
            "   topModal.style.display = 'none'; " +
            "   return 'MODAL_CLOSED'; " +
            " } " +
            " if (window.__tmBackEnApp && window.__tmBackEnApp() === true) { return 'HANDLED'; } " +
            " return 'NONE'; " +
            "})()";

        // The script tries, in order: the page's __tmHandleNativeBack hook, an open sidebar, the
        // last visible modal (clicking its close button or hiding it), then the __tmBackEnApp
        // hook. The first that acts returns its marker; otherwise it returns 'NONE'.
        webView.evaluateJavascript(jsCheckModal, new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String value) {
            // evaluateJavascript delivers the result JSON-encoded, so a returned string arrives
            // wrapped in quotes; contains() matches it either way. 'NONE', null or any other value
            // leads to the exit dialog.
            if (value != null && (value.contains("MODAL_CLOSED") || value.contains("HANDLED"))) {
              return;
            }
            mostrarDialogoSalida();
          }
        });
      }
    });

    if (getBridge() != null) {
      WebView webView = getBridge().getWebView();
      if (webView != null) {
        // Registered before the first load so page scripts can find window.AndroidNativeHelper;
        // the scheduling here plus the one inside cargarUrlServidor queues two injection bursts at
        // startup, which the ids and flags in the injected scripts turn into no-ops after the
        // first run.
        webView.addJavascriptInterface(new AndroidNativeHelper(this), "AndroidNativeHelper");
        programarInyeccionesTempranas(webView);
      }

      // Starts the first remote load with the stored URL and arms the watchdog.
      recargarAppPrincipal();

      // Listener para rastrear la carga de la página en tiempo real
      getBridge().addWebViewListener(new WebViewListener() {
        @Override
        public void onPageStarted(WebView webView) {
          String url = webView.getUrl();
          // Asset URLs are ignored, so the offline page never re-arms the watchdog or receives
          // injections.
          if (url != null && !url.startsWith("file:///android_asset")) {
            pageLoadCompleted = false;
            fallbackLoaded = false;
            // Removing before posting keeps only one watchdog pending per load.
            watchdogHandler.removeCallbacks(timeoutRunnable);
            watchdogHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);

            // Inyecciones tempranas al dispararse onPageStarted
            programarInyeccionesTempranas(webView);
          }
        }

        @Override
        public void onPageCommitVisible(WebView webView, String url) {
          // Commit-visible usually fires before onPageLoaded; both do the same work, so whichever
          // comes first cancels the watchdog and hides the splash.
          if (url != null && !url.startsWith("file:///android_asset")) {
            pageLoadCompleted = true;
            watchdogHandler.removeCallbacks(timeoutRunnable);

            // Inyecciones apenas la página se hace visible
            inyectarGuardiaCapacitor(webView);
            inyectarManejadorEnlaces(webView);
            inyectarInterfazMovil(webView);

            ocultarSplashScreen();
          }
        }

        @Override
        public void onPageLoaded(WebView webView) {
          String url = webView.getUrl();
          if (url != null && !url.startsWith("file:///android_asset")) {
            // Same steps as onPageCommitVisible, repeated here because the injections only stick
            // once the final document exists.
            pageLoadCompleted = true;
            watchdogHandler.removeCallbacks(timeoutRunnable);
            inyectarGuardiaCapacitor(webView);
            inyectarManejadorEnlaces(webView);
            inyectarInterfazMovil(webView);
            ocultarSplashScreen();
          }
        }

        @Override
        public void onReceivedError(WebView webView) {
          // Resource errors are only logged; the switch to the offline page happens solely through
          // the watchdog.
          Log.w(TAG, "Advertencia en carga de recurso remoto WebView: " + webView.getUrl());
        }
      });
    }
  }

  // ---------------------------------------------------------------------------
  // Guardado local de imagenes en la galería del teléfono
  // ---------------------------------------------------------------------------
  Uri guardarImagen(String base64, String fileName) throws Exception {
    // The MIME type is fixed to image/png, so the gallery branch is always taken whatever the
    // bytes really are.
    return guardarArchivo(base64, fileName, "image/png");
  }

  // Guarda CUALQUIER archivo (imagen, pdf, xml, ...) a partir del base64 que manda la web.
  // Las imágenes se guardan en Galería (carpeta Taller Master) y también quedan disponibles
  // para adjuntarlas a WhatsApp. Los demás (pdf, xml, etc.) van a Descargas.
  Uri guardarArchivo(String base64, String fileName, String mime) throws Exception {
    // Null or empty input yields null, which the interface methods report as failure.
    if (base64 == null || base64.isEmpty()) return null;
    // Strips a data URL prefix: "data:image/png;base64,AAA" becomes "AAA". A comma at index 0, or
    // no "data:" start, leaves the string unchanged.
    int coma = base64.indexOf(',');
    if (base64.startsWith("data:") && coma > 0) {
      base64 = base64.substring(coma + 1);
    }
    // Malformed base64 throws IllegalArgumentException, which propagates to the calling interface
    // method.
    byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);

    String nombre = (fileName == null || fileName.trim().isEmpty()) ? "Taller_Master" : fileName.trim();
    // Anything outside letters, digits, underscore, dot and hyphen becomes an underscore: "nota
    // venta#1.png" becomes "nota_venta_1.png".
    nombre = nombre.replaceAll("[^a-zA-Z0-9_.-]", "_");

    // An explicit MIME is trimmed and lowercased; otherwise it comes from the extension, and an
    // unknown result becomes application/octet-stream.
    String tipo = (mime == null || mime.trim().isEmpty()) ? tipoPorNombre(nombre) : mime.trim().toLowerCase();
    if (tipo.isEmpty()) tipo = "application/octet-stream";
    // A name without a dot gets the extension of its type: "recibo" with application/pdf becomes
    // "recibo.pdf".
    if (!nombre.contains(".")) {
      String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(tipo);
      if (ext != null) nombre += "." + ext;
    }

    // Marca de tiempo en el nombre para no sobrescribir archivos existentes.
    int punto = nombre.lastIndexOf('.');
    // The stamp goes before the last dot: "recibo.pdf" becomes "recibo_<yyyyMMdd_HHmmss>.pdf". A
    // name with no dot, or whose only dot is at index 0 such as ".env", gets it appended at the
    // end.
    String marca = "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    String nombreConMarca = punto > 0 ? nombre.substring(0, punto) + marca + nombre.substring(punto) : nombre + marca;

    Uri uri;
    if (tipo.startsWith("image/")) {
      // Fotos: a la galeria, carpeta Taller Master
      uri = null;
      // From Android Q on, images go through MediaStore into Pictures/Taller Master; on older
      // versions they take the Downloads path below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentResolver resolver = getContentResolver();
        try {
          ContentValues valores = new ContentValues();
          valores.put(MediaStore.Images.Media.DISPLAY_NAME, nombreConMarca);
          valores.put(MediaStore.Images.Media.MIME_TYPE, tipo);
          valores.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Taller Master");
          // IS_PENDING=1 hides the row from other apps while the bytes are written; it is cleared
          // to 0 once the stream closes.
          valores.put(MediaStore.Images.Media.IS_PENDING, 1);
          uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores);
          if (uri != null) {
            try (OutputStream os = resolver.openOutputStream(uri)) {
              if (os != null) os.write(bytes);
            }
            valores.clear();
            valores.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, valores, null, null);
          }
        } catch (Exception e) {
          // The inserted row would stay empty, so it is deleted and the save is retried in
          // Downloads.
          Log.w(TAG, "Aviso al guardar en Pictures: " + e.getMessage());
          // La fila pendiente quedo vacia: se borra y se guarda en Descargas.
          if (uri != null) { try { resolver.delete(uri, null, null); } catch (Exception ignorar) {} }
          uri = null;
        }

        if (uri == null) {
          try {
            uri = guardarEnDescargas(bytes, nombreConMarca, tipo);
          } catch (Exception e) {
            Log.w(TAG, "Aviso al guardar en Downloads: " + e.getMessage());
          }
        }
        // Reached only when both the gallery and the Downloads attempts failed.
        if (uri == null) throw new Exception("No se pudo obtener Uri de almacenamiento");
      } else {
        uri = guardarEnDescargas(bytes, nombreConMarca, tipo);
      }
    } else {
      uri = guardarEnDescargas(bytes, nombreConMarca, tipo);
    }

    // Recordar el ultimo archivo para adjuntarlo a WhatsApp.
    ultimaImagenUri = uri;
    // These three fields open the window in which compartirImagenEnWhatsApp will attach this file.
    ultimoArchivoMime = tipo;
    ultimaImagenMs = System.currentTimeMillis();
    return uri;
  }

  // Guarda bytes en la carpeta Descargas del celular y devuelve su Uri.
  private Uri guardarEnDescargas(byte[] bytes, String nombre, String tipo) throws Exception {
    // On Q and later the file is written through MediaStore.Downloads under Download/Taller
    // Master, with the same pending-flag sequence as the gallery save.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver resolver = getContentResolver();
      ContentValues val = new ContentValues();
      val.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
      val.put(MediaStore.Downloads.MIME_TYPE, tipo);
      val.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Taller Master");
      val.put(MediaStore.Downloads.IS_PENDING, 1);
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, val);
      // A null insert throws, so guardarArchivo's fallback sees a failure instead of a null Uri.
      if (uri == null) throw new Exception("No se pudo crear el archivo en Descargas");
      try (OutputStream os = resolver.openOutputStream(uri)) {
        if (os != null) os.write(bytes);
      }
      val.clear();
      val.put(MediaStore.Downloads.IS_PENDING, 0);
      resolver.update(uri, val, null, null);
      return uri;
    } else {
      // Before Q the file is written directly into the public Downloads subfolder and then scanned
      // so it shows up in file and media apps.
      File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Taller Master");
      if (!dir.exists()) dir.mkdirs();
      File archivo = new File(dir, nombre);
      try (FileOutputStream fos = new FileOutputStream(archivo)) {
        fos.write(bytes);
      }
      MediaScannerConnection.scanFile(this, new String[]{ archivo.getAbsolutePath() }, new String[]{ tipo }, null);
      // Returns a FileProvider content Uri (authority package name + ".fileprovider") rather than
      // a file Uri, so the file can be shared with read grants.
      return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", archivo);
    }
  }

  /**
   * Returns "" instead of null when there is no extension or the map does not know it; "A.PDF" is
   * lowercased and maps through "pdf" to application/pdf.
   */
  private static String tipoPorNombre(String nombre) {
    if (nombre == null) nombre = "";
    nombre = nombre.toLowerCase();
    int p = nombre.lastIndexOf('.');
    if (p < 0) return "";
    String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(nombre.substring(p + 1));
    return t != null ? t : "";
  }

  // Si la url es un enlace de WhatsApp (wa.me / whatsapp.com / whatsapp:) y se acaba de guardar
  // un archivo, lo adjunta al abrir WhatsApp, con el texto del enlace como mensaje.
  // Devuelve true si se encargo de abrir WhatsApp (la web no debe abrir otra cosa).
  boolean compartirImagenEnWhatsApp(String url) {
    // The volatile field is read once into a local, so the checks and the intent all use the same
    // Uri.
    Uri imagen = ultimaImagenUri;
    if (imagen == null) return false;
    // A file saved 150 s ago exceeds the 120 s window and yields false, so the caller opens the
    // link without an attachment.
    if (System.currentTimeMillis() - ultimaImagenMs > IMAGEN_VIGENTE_MS) return false;

    Uri u;
    try { u = Uri.parse(url); } catch (Exception e) { return false; }
    String host = (u.getHost() == null) ? "" : u.getHost().toLowerCase();
    // Accepts host wa.me, any host ending in whatsapp.com (api., web.) or the whatsapp: scheme.
    boolean esWhatsApp = host.equals("wa.me") || host.endsWith("whatsapp.com") || "whatsapp".equalsIgnoreCase(u.getScheme());
    if (!esWhatsApp) return false;

    // Telefono, normalizado con codigo de pais 593
    String telefono = null;
    // wa.me carries the number as its first path segment; the other forms carry it in the phone
    // query parameter.
    if (host.equals("wa.me") && u.getPathSegments() != null && !u.getPathSegments().isEmpty()) {
      telefono = u.getPathSegments().get(0);
    } else {
      telefono = u.getQueryParameter("phone");
    }
    if (telefono != null) {
      telefono = telefono.replaceAll("[^0-9]", "");
      // Digits only, then prefix 593: "0912345678" (10 digits starting with 0) becomes
      // "593912345678", and "912345678" (9 digits starting with 9) becomes the same. Any other
      // length is kept as bare digits.
      if (telefono.startsWith("0") && telefono.length() == 10) telefono = "593" + telefono.substring(1);
      else if (telefono.length() == 9 && telefono.startsWith("9")) telefono = "593" + telefono;
    }

    String texto = u.getQueryParameter("text");
    final String mime = (ultimoArchivoMime == null) ? "image/png" : ultimoArchivoMime;
    final Intent enviar = new Intent(Intent.ACTION_SEND);
    enviar.setType(mime);
    enviar.putExtra(Intent.EXTRA_STREAM, imagen);
    if (texto != null && !texto.isEmpty()) enviar.putExtra(Intent.EXTRA_TEXT, texto);
    if (telefono != null && !telefono.isEmpty()) {
      // The number is passed under several extra keys, including the jid form
      // "<digits>@s.whatsapp.net".
      enviar.putExtra("jid", telefono + "@s.whatsapp.net");
      enviar.putExtra(Intent.EXTRA_PHONE_NUMBER, telefono);
      enviar.putExtra("phone", telefono);
      enviar.putExtra("address", telefono);
    }
    // Read access is given through the intent flag with ClipData and also granted directly to both
    // WhatsApp package names; the grants fail quietly when a package is absent.
    enviar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    enviar.setClipData(ClipData.newRawUri("Taller Master", imagen));
    try { grantUriPermission("com.whatsapp", imagen, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignorar) {}
    try { grantUriPermission("com.whatsapp.w4b", imagen, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignorar) {}

    final String paquete;
    // The standard app is preferred over the business app; with neither installed, a chooser is
    // shown.
    if (paqueteInstalado("com.whatsapp")) paquete = "com.whatsapp";
    else if (paqueteInstalado("com.whatsapp.w4b")) paquete = "com.whatsapp.w4b";
    else paquete = null;

    // La imagen se consume: el siguiente envio no la reutiliza por error.
    ultimaImagenUri = null;

    // startActivity is moved to the UI thread because callers arrive from JavaScript interface
    // threads.
    runOnUiThread(() -> {
      try {
        if (paquete != null) {
          enviar.setPackage(paquete);
          startActivity(enviar);
        } else {
          startActivity(Intent.createChooser(enviar, "Enviar por WhatsApp"));
        }
      } catch (android.content.ActivityNotFoundException e) {
        // When the targeted package cannot handle the intent, the package and jid are dropped and
        // a generic chooser is shown.
        enviar.setPackage(null);
        enviar.removeExtra("jid");
        startActivity(Intent.createChooser(enviar, "Enviar por WhatsApp"));
      }
    });
    // True means the intent was scheduled, not that WhatsApp opened; the launch happens later on
    // the UI thread.
    return true;
  }

  private boolean paqueteInstalado(String paquete) {
    // getPackageInfo throws when the package is not visible, which is read as not installed.
    try { getPackageManager().getPackageInfo(paquete, 0); return true; }
    catch (Exception e) { return false; }
  }

  // Muestra un mensaje en pantalla.
  void mostrarAviso(final String mensaje) {
    // Toasts need the UI thread; interface callers are not on it.
    runOnUiThread(() -> Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show());
  }

  /**
   * Hides the splash in two independent ways: through reflection on the plugin's private
   * splashScreen field with default settings, and through the page's Capacitor plugin. Reflection
   * failures are swallowed, so the JavaScript call still runs.
   */
  public void ocultarSplashScreen() {
    runOnUiThread(() -> {
      try {
        if (getBridge() != null) {
          PluginHandle handle = getBridge().getPlugin("SplashScreen");
          if (handle != null) {
            Plugin plugin = handle.getInstance();
            if (plugin != null) {
              Field field = plugin.getClass().getDeclaredField("splashScreen");
              field.setAccessible(true);
              Object splash = field.get(plugin);
              if (splash instanceof SplashScreen) {
                ((SplashScreen) splash).hide(new SplashScreenSettings());
              }
            }
          }
        }
      } catch (Exception ignored) {}
      WebView webView = getBridge() != null ? getBridge().getWebView() : null;
      if (webView != null) {
        webView.evaluateJavascript("if (window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.SplashScreen) { window.Capacitor.Plugins.SplashScreen.hide(); }", null);
      }
    });
  }

  public String obtenerServerUrl() {
    try {
      SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      // Any failure, as well as a missing key, yields the default URL.
      return sp.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    } catch (Exception e) {
      return DEFAULT_SERVER_URL;
    }
  }

  public void guardarServerUrl(String url) {
    try {
      SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      // apply() writes asynchronously, but the in-memory value is visible to obtenerServerUrl at
      // once.
      sp.edit().putString(KEY_SERVER_URL, url).apply();
    } catch (Exception ignored) {}
  }

  public void cargarUrlServidor(String url) {
    // Flags are reset and the watchdog armed before loadUrl, so the 35 s limit covers the load
    // even before onPageStarted fires.
    pageLoadCompleted = false;
    fallbackLoaded = false;
    watchdogHandler.removeCallbacks(timeoutRunnable);
    watchdogHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);

    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) {
      programarInyeccionesTempranas(webView);
      webView.loadUrl(url);
    }
  }

  public void recargarAppPrincipal() {
    // Reloads whatever URL is currently stored, which is how the offline page's retry button
    // returns to the remote app.
    cargarUrlServidor(obtenerServerUrl());
  }

  public static class AndroidNativeHelper {
    private final MainActivity activity;

    public AndroidNativeHelper(MainActivity activity) {
      this.activity = activity;
    }

    @JavascriptInterface
    public void retryConnection() {
      // The reload touches the WebView, hence runOnUiThread.
      activity.runOnUiThread(() -> activity.recargarAppPrincipal());
    }

    @JavascriptInterface
    public void setServerUrl(String newUrl) {
      if (newUrl == null || newUrl.trim().isEmpty()) return;
      String clean = newUrl.trim();
      if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
        clean = "http://" + clean;
      }
      try {
        Uri u = Uri.parse(clean);
        if (u.getPort() == -1 && u.getHost() != null) {
          clean = u.getScheme() + "://" + u.getHost() + ":4000" + (u.getPath() != null ? u.getPath() : "");
        }
      } catch (Exception ignored) {}
      final String target = clean;
      activity.runOnUiThread(() -> {
        // Solo la pantalla offline local (assets de la app) cambia el servidor, no la pagina remota.
        WebView webView = activity.getBridge() != null ? activity.getBridge().getWebView() : null;
        String actual = webView != null ? webView.getUrl() : null;
        // Only applies while the offline asset page is showing; calls from the remote app return
        // without saving or loading.
        if (actual == null || !actual.startsWith("file:///android_asset")) return;
        activity.guardarServerUrl(target);
        activity.cargarUrlServidor(target);
      });
    }

    @JavascriptInterface
    public String getServerUrl() {
      return activity.obtenerServerUrl();
    }

    @JavascriptInterface
    public void openExternal(String url) {
      if (url == null || url.trim().isEmpty()) return;
      // WhatsApp links are first offered to the attachment path; when that declines, the URL opens
      // in whatever app handles ACTION_VIEW.
      if (activity.compartirImagenEnWhatsApp(url)) return;
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface
    public void printHtml(String htmlContent, String docTitle) {
      activity.runOnUiThread(() -> {
        try {
          // A separate, offscreen WebView renders the given HTML so printing does not disturb the
          // main page.
          WebView printWebView = new WebView(activity);
          printWebView.getSettings().setJavaScriptEnabled(true);
          printWebView.getSettings().setDomStorageEnabled(true);
          printWebView.setWebViewClient(new WebViewClient() {
            private boolean printed = false;
            @Override
            public void onPageFinished(WebView view, String url) {
              // onPageFinished can fire more than once for one document; the flag keeps it to a
              // single print job.
              if (printed) return;
              printed = true;
              try {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null) {
                  // The job name uses the title with characters outside letters, digits,
                  // underscore and hyphen turned into underscores, or a fixed name when the title
                  // is blank.
                  String jobName = (docTitle == null || docTitle.trim().isEmpty()) ? "Taller_Master_Documento" : docTitle.replaceAll("[^a-zA-Z0-9_-]", "_");
                  PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
                  // Requests A4 at 300 dpi with no minimum margins; the user can still change
                  // these in the system print dialog.
                  PrintAttributes attributes = new PrintAttributes.Builder()
                      .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                      .setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
                      .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                      .build();
                  printManager.print(jobName, printAdapter, attributes);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
          // A fixed https base URL gives the HTML an origin against which relative references
          // resolve.
          printWebView.loadDataWithBaseURL("https://print-base.example/", htmlContent, "text/html", "UTF-8", null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
    }

    @JavascriptInterface
    public void printCurrentPage() {
      activity.runOnUiThread(() -> {
        try {
          WebView webView = activity.getBridge() != null ? activity.getBridge().getWebView() : null;
          if (webView != null) {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
              String jobName = "Taller_Master_Impresion";
              PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
              // Prints the main WebView as it stands, with default print attributes.
              printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
    }

    /** Guarda en el celular CUALQUIER archivo que mande la web (imagen, pdf, xml, ...).
     *  base64 = archivo en base64, fileName = nombre con extension, mime = su tipo. */
    @JavascriptInterface
    public boolean saveFile(String base64, String fileName, String mime) {
      try {
        // Any exception, including bad base64 or storage failure, is caught below and reported
        // with a toast and false.
        Uri uri = activity.guardarArchivo(base64, fileName, mime);
        if (uri == null) return false;
        // Aviso visible cuando el archivo NO es una imagen, para que el usuario sepa dónde quedó.
        String m = activity.ultimoArchivoMime;
        // ultimoArchivoMime was just set by guardarArchivo, so this checks the type of the file
        // saved in this call; images get no notice.
        if (m != null && !m.startsWith("image/")) {
          activity.mostrarAviso("Archivo guardado en Descargas › Taller Master");
        }
        return true;
      } catch (Exception e) {
        Log.e(TAG, "No se pudo guardar el archivo: " + e.getMessage(), e);
        activity.mostrarAviso("No se pudo guardar el archivo en el celular");
        return false;
      }
    }

    /** Abre un enlace de WhatsApp adjuntando el ultimo archivo guardado si adjuntar=true.
     *  Si no hay archivo vigente, abre el enlace solo con el mensaje. */
    @JavascriptInterface
    public void shareWhatsApp(String url, boolean adjuntar) {
      if (url == null || url.trim().isEmpty()) return;
      // With adjuntar true and a fresh saved file, sharing ends here; otherwise openExternal is
      // called, which itself tries the same attachment step before opening the link.
      if (adjuntar && activity.compartirImagenEnWhatsApp(url)) return;
      openExternal(url);
    }

    // base64 = imagen en base64 (con o sin prefijo data:...,), fileName = nombre sugerido.
    // Devuelve true si se guardo.
    @JavascriptInterface
    public boolean saveImage(String base64, String fileName) {
      try {
        // Saved as PNG through guardarImagen; only true or false reaches the page, with the cause
        // in the log.
        Uri uri = activity.guardarImagen(base64, fileName);
        return uri != null;
      } catch (Exception e) {
        Log.e(TAG, "No se pudo guardar la imagen: " + e.getMessage(), e);
        return false;
      }
    }

    // Guarda la imagen y la copia al portapapeles: en WhatsApp mantenes presionado
    // el chat > Pegar > Enviar.
    @JavascriptInterface
    public boolean copyImage(String base64, String fileName) {
      try {
        Uri uri = activity.guardarImagen(base64, fileName);
        if (uri == null) return false;
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
          // newUri uses the content resolver to record the item's MIME type so paste targets can
          // read it as an image.
          cm.setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "Nota de venta", uri));
        }
        // The notice is shown even when no clipboard service was available.
        activity.mostrarAviso("Imagen copiada. En WhatsApp mantén presionado y elige Pegar. También quedó en Galería › Taller Master");
        return true;
      } catch (Exception e) {
        Log.e(TAG, "No se pudo copiar la imagen: " + e.getMessage(), e);
        activity.mostrarAviso("No se pudo copiar la imagen");
        return false;
      }
    }

    @JavascriptInterface
    public String httpPostJson(String urlString, String jsonBody, String headersJson) {
      HttpURLConnection conn = null;
      try {
        URL url = new URL(urlString);
        conn = (HttpURLConnection) url.openConnection();
        // Runs synchronously on the JavaScript interface thread, so the calling script waits up to
        // 20 s to connect plus 20 s per read.
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);

        // Custom headers are applied after the defaults and can replace them; malformed JSON or a
        // non-string value stops header processing at that point without failing the request.
        if (headersJson != null && !headersJson.trim().isEmpty()) {
          try {
            JSONObject headers = new JSONObject(headersJson);
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
              String k = keys.next();
              conn.setRequestProperty(k, headers.getString(k));
            }
          } catch (Exception ignored) {}
        }

        // A null body sends no bytes.
        if (jsonBody != null) {
          byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
          try (OutputStream os = conn.getOutputStream()) {
            os.write(input, 0, input.length);
            os.flush();
          }
        }

        int code = conn.getResponseCode();
        // 2xx and 3xx codes read the normal stream; other codes read the error stream, which may
        // be null and then leaves the body empty.
        InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder resp = new StringBuilder();
        if (is != null) {
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
              // readLine drops line breaks, so a multi-line response body arrives joined into one
              // line.
              resp.append(line);
            }
          }
        }

        JSONObject result = new JSONObject();
        // Success and HTTP errors both return {"status":code,"body":...}; the page must check
        // status itself.
        result.put("status", code);
        result.put("body", resp.toString());
        return result.toString();
      } catch (Exception e) {
        Log.e(TAG, "Error en httpPostJson nativo: " + e.getMessage(), e);
        try {
          JSONObject errObj = new JSONObject();
          // Network or URL failures are reported with status 0 and the exception message instead
          // of throwing into the page.
          errObj.put("status", 0);
          errObj.put("error", e.getMessage());
          return errObj.toString();
        } catch (Exception ex) {
          // Last resort if even building the error object fails.
          return "{\"status\":0,\"error\":\"NETWORK_ERROR\"}";
        }
      } finally {
        if (conn != null) {
          // Runs on every path, releasing the connection after success or failure.
          conn.disconnect();
        }
      }
    }
  }

  private void programarInyeccionesTempranas(WebView webView) {
    if (webView == null) return;
    // Queues nine runs at 300 to 10000 ms from now; each call adds a new set, and nothing cancels
    // them, so several loads in a row leave overlapping bursts.
    for (int delay : retryDelays) {
      watchdogHandler.postDelayed(() -> {
        // Skips once the fallback page is showing or the WebView is on an asset URL, and otherwise
        // rechecks the current URL at run time.
        if (!fallbackLoaded && webView.getUrl() != null && !webView.getUrl().startsWith("file:///android_asset")) {
          inyectarGuardiaCapacitor(webView);
          inyectarManejadorEnlaces(webView);
          inyectarInterfazMovil(webView);
        }
      }, delay);
    }
  }

  private void inyectarGuardiaCapacitor(WebView webView) {
    if (webView == null) return;
    // Creates a minimal window.Capacitor with a no-op triggerEvent when none exists, or adds only
    // triggerEvent to an existing object, so page code calling it does not throw; it also sets a
    // global feedback-disabled flag.
    String jsGuard = "(function() { " +
        " if (!window.Capacitor) { " +
        "   window.Capacitor = { triggerEvent: function() { return true; }, Plugins: {} }; " +
        " } else if (!window.Capacitor.triggerEvent) { " +
        "   window.Capacitor.triggerEvent = function() { return true; }; " +
        " } " +
        " window.__VERCEL_FEEDBACK_DISABLED__ = true; " +
        "})();";
    webView.evaluateJavascript(jsGuard, null);
  }

  private void inyectarManejadorEnlaces(WebView webView) {
    if (webView == null) return;
    // The __TM_ANDROID_INJECTED__ flag makes later runs return at once, so the listeners and
    // wrappers are installed only once per document.
    String jsInterceptor = "(function() { " +
        " if (window.__TM_ANDROID_INJECTED__) return; " +
        " window.__TM_ANDROID_INJECTED__ = true; " +
        " function isExternal(url) { " +
        "   if (!url) return false; " +
        "   var u = url.toLowerCase(); " +
        "   if (u.startsWith('tel:') || u.startsWith('mailto:') || u.startsWith('sms:') || u.startsWith('whatsapp:')) return true; " +
        "   if (u.indexOf('wa.me') !== -1 || u.indexOf('api.whatsapp.com') !== -1 || u.indexOf('web.whatsapp.com') !== -1) return true; " +
        "   if (u.startsWith('http://') || u.startsWith('https://')) { " +
        "     try { return (new URL(url).host !== window.location.host); } catch(e) { return false; } " +
        "   } " +
        "   return false; " +
        " } " +
        " document.addEventListener('click', function(e) { " +
        "   try { " +
        "     if (!e || !e.target) return; " +
        "     var el = (e.target.nodeType === 1) ? e.target : e.target.parentElement; " +
        "     if (!el || typeof el.closest !== 'function') return; " +
        "     var a = el.closest('a'); " +
        "     if (a && a.href && isExternal(a.href)) { " +
        "       e.preventDefault(); " +
        "       e.stopPropagation(); " +
        "       if (window.AndroidNativeHelper && typeof window.AndroidNativeHelper.openExternal === 'function') { " +
        "         window.AndroidNativeHelper.openExternal(a.href); " +
        "       } " +
        "     } " +
        "   } catch (err) { " +
        "     console.warn('[TM_INTERCEPTOR] Error:', err); " +
        "   } " +
        " }, true); " +
        " var origOpen = window.open; " +
        " window.open = function(url, target, features) { " +
        "   try { " +
        "     if (url && isExternal(url)) { " +
        "       if (window.__tmAbrirWhatsApp && (url.indexOf('wa.me') !== -1 || url.indexOf('api.whatsapp.com') !== -1 || url.indexOf('whatsapp:') !== -1)) { " +
        "         window.__tmAbrirWhatsApp(url); " +
        "         return null; " +
        "       } " +
        "       if (window.AndroidNativeHelper && typeof window.AndroidNativeHelper.openExternal === 'function') { " +
        "         window.AndroidNativeHelper.openExternal(url); " +
        "       } " +
        "       return null; " +
        "     } " +
        "   } catch (err) { " +
        "     console.warn('[TM_INTERCEPTOR] Error open:', err); " +
        "   } " +
        "   return origOpen ? origOpen.apply(this, arguments) : null; " +
        " }; " +
        " var origFetch = window.fetch; " +
        " if (origFetch) { " +
        "   window.fetch = function(input, init) { " +
        "     var u = (typeof input === 'string') ? input : (input && input.url ? input.url : ''); " +
        "     if (u && (u.indexOf('vercel.live') !== -1 || u.indexOf('feedback.js') !== -1)) { " +
        "       return Promise.resolve(new Response('', { status: 200 })); " +
        "     } " +
        "     return origFetch.apply(this, arguments); " +
        "   }; " +
        " } " +
        "})();";
    // The script treats as external tel:, mailto:, sms: and whatsapp: links, any WhatsApp web
    // host, and http(s) URLs on another host; a same-host URL stays inside the WebView. Clicks are
    // caught in the capture phase, and window.open prefers the page's __tmAbrirWhatsApp hook for
    // WhatsApp links. Fetches to feedback script URLs get an empty 200 response.
    webView.evaluateJavascript(jsInterceptor, null);
  }

  private void inyectarInterfazMovil(WebView webView) {
    if (webView == null) return;

    try {
      // 1. Inyectar CSS movil
      String cssContent = leerAsset("public/mobile-theme.css");
      // A missing asset comes back as "" and that step is skipped.
      if (!cssContent.isEmpty()) {
        // Base64 lets arbitrary CSS or JS sit inside a single-quoted JavaScript literal without
        // escaping; on the page, decodeURIComponent(escape(atob(...))) turns the UTF-8 bytes back
        // into text, falling back to raw atob if that fails.
        String cssBase64 = android.util.Base64.encodeToString(
            cssContent.getBytes(StandardCharsets.UTF_8),
            android.util.Base64.NO_WRAP);
        String injectCss = "(function() { " +
            " var styleId = '__tm_mobile_theme_style'; " +
            " var existing = document.getElementById(styleId); " +
            " if (!existing) { " +
            "   var style = document.createElement('style'); " +
            "   style.id = styleId; " +
            "   try { style.innerHTML = decodeURIComponent(escape(atob('" + cssBase64 + "'))); } catch(e) { style.innerHTML = atob('" + cssBase64 + "'); } " +
            "   (document.head || document.documentElement).appendChild(style); " +
            " } " +
            "})();";
        // The fixed element id makes repeat injections no-ops, so the stylesheet is added only
        // once per document.
        webView.evaluateJavascript(injectCss, null);
      }

      // 2. Inyectar de forma segura Configuración Centralizada
      String configContent = leerAsset("public/tm-config.js");
      if (!configContent.isEmpty()) {
        String configBase64 = android.util.Base64.encodeToString(
            configContent.getBytes(StandardCharsets.UTF_8),
            android.util.Base64.NO_WRAP);
        String injectConfig = "(function() { " +
            " var scriptId = '__tm_config_script'; " +
            " var existing = document.getElementById(scriptId); " +
            " if (!existing) { " +
            "   var script = document.createElement('script'); " +
            "   script.id = scriptId; " +
            "   try { script.textContent = decodeURIComponent(escape(atob('" + configBase64 + "'))); } catch(e) { script.textContent = atob('" + configBase64 + "'); } " +
            "   (document.head || document.documentElement).appendChild(script); " +
            " } " +
            "})();";
        // The config script is injected before the navigation script, so on first injection its
        // code runs before mobile-nav.js.
        webView.evaluateJavascript(injectConfig, null);
      }

      // 3. Inyectar JS movil
      String jsContent = leerAsset("public/mobile-nav.js");
      if (!jsContent.isEmpty()) {
        String jsBase64 = android.util.Base64.encodeToString(
            jsContent.getBytes(StandardCharsets.UTF_8),
            android.util.Base64.NO_WRAP);
        String injectJs = "(function() { " +
            " var scriptId = '__tm_mobile_nav_script'; " +
            " var existing = document.getElementById(scriptId); " +
            " if (!existing) { " +
            "   var script = document.createElement('script'); " +
            "   script.id = scriptId; " +
            "   try { script.textContent = decodeURIComponent(escape(atob('" + jsBase64 + "'))); } catch(e) { script.textContent = atob('" + jsBase64 + "'); } " +
            "   (document.body || document.documentElement).appendChild(script); " +
            " } " +
            "})();";
        // The navigation script goes into the body when one exists, unlike the CSS and config,
        // which go into the head.
        webView.evaluateJavascript(injectJs, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the asset as UTF-8 line by line and appends "\n" after each line, so the result always
   * ends in a newline; any failure is logged and returns "".
   */
  private String leerAsset(String ruta) {
    try {
      InputStream is = getAssets().open(ruta);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
        StringBuilder sb = new StringBuilder();
        String linea;
        while ((linea = reader.readLine()) != null) {
          sb.append(linea).append("\n");
        }
        return sb.toString();
      } finally {
        is.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "No se encontro el asset " + ruta + " (falta copiar www a assets/public): " + e.getMessage());
      return "";
    }
  }

  /**
   * Salir finishes the activity; Cancelar only dismisses the dialog, leaving the page as it was.
   */
  private void mostrarDialogoSalida() {
    new AlertDialog.Builder(this)
        .setTitle("Taller Master")
        .setMessage("¿Deseas salir de la aplicación?")
        .setPositiveButton("Salir", (dialog, which) -> finish())
        .setNegativeButton("Cancelar", null)
        .show();
  }
}
