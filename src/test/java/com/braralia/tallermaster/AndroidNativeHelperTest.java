/*
 * Exercises the AndroidNativeHelper JavaScript interface that MainActivity registers on its Bridge
 * WebView, calling its methods directly as page script would. Effects are checked through
 * Robolectric shadows: MediaStore inserts and the bytes written to them, toasts, clipboard
 * contents, started intents, recorded print jobs, and real HTTP exchanges with a local server.
 * Each test gets a fresh activity from start(), which first stores a server address, then looks
 * the helper up by its interface name and routes the first two inserted rows into in-memory
 * streams. Tests idle the main looper before checking results that are delivered on it.
 */
package com.braralia.tallermaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.braralia.tallermaster.stubs.PrintManagerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Instrumenting the app's own package lets Robolectric shadows take effect inside its classes as
 * well as in the framework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.braralia.tallermaster")
public class AndroidNativeHelperTest {

  /**
   * Short payload compared byte for byte against what the helper writes; it does not need to be a
   * complete image.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
  /**
   * NO_WRAP keeps the Base64 on one line, the form a data URL carries.
   */
  private static final String PNG_BASE64 = Base64.encodeToString(PNG, Base64.NO_WRAP);
  /**
   * Local-format number: the share test expects 0991234567 to become 593991234567, with the
   * leading 0 dropped and 593 put in front.
   */
  private static final String WHATSAPP_LINK = "https://wa.me/0991234567?text=Hola";

  private MainActivity activity;
  private MainActivity.AndroidNativeHelper helper;
  private ShadowContentResolver resolver;
  /** What the first new file receives, in the gallery or in Downloads. */
  private final ByteArrayOutputStream galleryFile = new ByteArrayOutputStream();
  private final ByteArrayOutputStream downloadsFile = new ByteArrayOutputStream();

  @Before
  public void start() {
    // The activity reads this address while it is created, so it must be stored before
    // buildActivity runs.
    RuntimeEnvironment.getApplication().getSharedPreferences("tm_local_prefs", 0).edit()
        .putString("server_url", "http://127.0.0.1:4000").commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    helper = (MainActivity.AndroidNativeHelper)
        shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidNativeHelper");
    resolver = shadowOf(activity.getContentResolver());
    // Inserted rows get ids 1, 2, … in order, so the first insert (a gallery image) writes to the
    // stream registered for Images id 1, and the second (a download) writes to the one for
    // Downloads id 2.
    resolver.setNextDatabaseIdForInserts(1);
    resolver.registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), galleryFile);
    resolver.registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), downloadsFile);
  }

  /**
   * Returns the values of the latest insert after asserting that it targeted the given table; it
   * throws if nothing was inserted yet.
   */
  private ContentValues lastInsert(Uri table) {
    List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
    ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
    assertEquals(table, last.getUri());
    return last.getContentValues();
  }

  @Test
  public void imagesGoToTheGalleryAndOtherFilesToDownloads() {
    // A data-URL prefix is accepted ahead of the Base64, and the name has its space replaced and
    // an 8-digit and a 6-digit group appended before the extension: Nota venta.png becomes
    // Nota_venta_<8 digits>_<6 digits>.png.
    assertTrue(helper.saveImage("data:image/png;base64," + PNG_BASE64, "Nota venta.png"));
    ContentValues image = lastInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    assertTrue(image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
        image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Nota_venta_\\d{8}_\\d{6}\\.png"));
    assertEquals("Pictures/Taller Master", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertArrayEquals(PNG, galleryFile.toByteArray());
    // A gallery save shows no toast, unlike saveFile below.
    assertNull(ShadowToast.getTextOfLatestToast());

    // saveFile takes bare Base64 and an explicit MIME type; the name gets .pdf and has '#' and the
    // space replaced: Orden #15 becomes Orden__15_<digits>_<digits>.pdf.
    assertTrue(helper.saveFile(PNG_BASE64, "Orden #15", "application/pdf"));
    // Runs the work queued on the main looper so the toast checked below has been shown.
    shadowOf(Looper.getMainLooper()).idle();
    ContentValues pdf = lastInsert(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
    assertTrue(pdf.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
        pdf.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Orden__15_\\d{8}_\\d{6}\\.pdf"));
    assertEquals("application/pdf", pdf.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Download/Taller Master", pdf.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertArrayEquals(PNG, downloadsFile.toByteArray());
    assertEquals("Archivo guardado en Descargas › Taller Master", ShadowToast.getTextOfLatestToast());

    // Empty or null data must return false before any MediaStore row is created, so the insert
    // count stays where it was.
    int saved = resolver.getInsertStatements().size();
    assertFalse(helper.saveFile("", "vacio.pdf", "application/pdf"));
    assertFalse(helper.saveImage(null, "vacio.png"));
    assertEquals(saved, resolver.getInsertStatements().size());
  }

  @Test
  public void copyImagePutsTheSavedImageOnTheClipboard() {
    // The label "nota" maps to the clip label "Nota de venta", and the clip points at Images row
    // 1, so copying first saves the image to the gallery.
    assertTrue(helper.copyImage(PNG_BASE64, "nota"));
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    assertEquals("Nota de venta", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
        clipboard.getPrimaryClip().getItemAt(0).getUri());
    // Only the start of the toast text is fixed.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Imagen copiada."));
  }

  @Test
  public void whatsAppLinkRightAfterASaveSendsThatFileOnce() {
    // With a package named com.whatsapp installed, the share intent targets that app directly
    // instead of going through a chooser.
    PackageInfo whatsApp = new PackageInfo();
    whatsApp.packageName = "com.whatsapp";
    shadowOf(activity.getPackageManager()).installPackage(whatsApp);
    helper.saveImage(PNG_BASE64, "nota.png");

    helper.shareWhatsApp(WHATSAPP_LINK, true);
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("com.whatsapp", send.getPackage());
    assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("image/png", send.getType());
    assertEquals("Hola", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("593991234567", send.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
    assertEquals("593991234567@s.whatsapp.net", send.getStringExtra("jid"));

    // The file is attached only once, so the same link now just opens as a view intent.
    helper.openExternal(WHATSAPP_LINK);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(WHATSAPP_LINK), view.getData());
  }

  @Test
  public void withoutWhatsAppInstalledTheFileGoesThroughAChooser() {
    helper.saveImage(PNG_BASE64, "nota.png");
    helper.openExternal("whatsapp://send?phone=991234567&text=Hola");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertNull(send.getPackage());
    assertEquals("593991234567", send.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
  }

  @Test
  public void otherLinksAndOldSavesOpenTheLinkItself() {
    helper.saveImage(PNG_BASE64, "nota.png");
    // A link that is not a WhatsApp link opens as a plain view even right after a save.
    helper.shareWhatsApp("https://example.org/orden/15", true);
    assertEquals(Uri.parse("https://example.org/orden/15"),
        shadowOf(activity).getNextStartedActivity().getData());

    // Moving the clock just past two minutes makes the earlier save too old to attach, so the
    // WhatsApp link below only opens as a view.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).plusSeconds(1));
    helper.shareWhatsApp(WHATSAPP_LINK, true);
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void openExternalViewsTheLinkInANewTaskAndIgnoresAnEmptyOne() {
    helper.openExternal("https://example.org/factura");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.org/factura"), view.getData());
    // The view intent must carry FLAG_ACTIVITY_NEW_TASK.
    assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // A blank link is ignored, and no activity is started.
    helper.openExternal(" ");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void printHtmlPrintsTheLoadedPageOnA4AndPrintCurrentPageThePageOnScreen() {
    // Shadow.extract returns the PrintManagerStandIn, which records each job instead of printing
    // it.
    PrintManagerStandIn printer = Shadow.extract(activity.getSystemService(PrintManager.class));
    helper.printHtml("<h1>Nota de venta</h1>", "Nota #1");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, printer.getJobs().size());
    // The job name has '#' and the space replaced, so "Nota #1" becomes "Nota__1", and it is
    // printed on A4.
    assertEquals("Nota__1", printer.getJobs().get(0).name);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, printer.getJobs().get(0).attributes.getMediaSize());

    helper.printCurrentPage();
    // printCurrentPage uses a fixed job name whatever the page is.
    assertEquals("Taller_Master_Impresion", printer.getJobs().get(1).name);
  }

  @Test
  public void httpPostJsonPostsBodyAndHeadersAndAnswersStatusAndBody() throws Exception {
    // Port 0 lets the system pick a free port, which is read back when building base.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The lambda can only capture effectively final locals, so the handler reports the body and
    // header through array slots.
    String[] received = new String[2];
    server.createContext("/", exchange -> {
      received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      received[1] = exchange.getRequestHeaders().getFirst("Authorization");
      // Only /ordenes answers 201; any other path gets 404, so the test covers a success status
      // and an error status.
      boolean valid = exchange.getRequestURI().getPath().equals("/ordenes");
      byte[] answer = (valid ? "{\"id\":15}" : "{\"error\":\"no existe\"}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(valid ? 201 : 404, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      // Headers travel as a JSON object string, and the answer is JSON with status and body; the
      // 404 case below shows that an error body is returned too.
      JSONObject created = new JSONObject(helper.httpPostJson(base + "/ordenes",
          "{\"cliente\":\"Ana\"}", "{\"Authorization\":\"Bearer abc\"}"));
      assertEquals(201, created.getInt("status"));
      assertEquals("{\"id\":15}", created.getString("body"));
      assertEquals("{\"cliente\":\"Ana\"}", received[0]);
      assertEquals("Bearer abc", received[1]);

      // Null headers are accepted.
      JSONObject missing = new JSONObject(helper.httpPostJson(base + "/otra", "{}", null));
      assertEquals(404, missing.getInt("status"));
      assertEquals("{\"error\":\"no existe\"}", missing.getString("body"));
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }

    int closedPort;
    // Opening and closing a socket yields a port with nothing listening, so the connection fails;
    // the helper must then answer status 0 with an error field rather than throw.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    JSONObject failed = new JSONObject(
        helper.httpPostJson("http://127.0.0.1:" + closedPort + "/ordenes", "{}", ""));
    assertEquals(0, failed.getInt("status"));
    assertTrue(failed.has("error"));
  }
}
