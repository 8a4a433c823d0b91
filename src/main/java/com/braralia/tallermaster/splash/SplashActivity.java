package com.braralia.tallermaster.splash;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.braralia.tallermaster.MainActivity;
import com.braralia.tallermaster.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pantalla de carga del launcher.
 *
 * <p>Comprueba la red y precalienta la conexión contra la raíz del servidor antes de abrir
 * {@link MainActivity}.</p>
 *
 * <p>Los pasos de carga se ejecutan en un único hilo de fondo ({@link ExecutorService}) y las
 * actualizaciones de la interfaz se publican en el hilo principal.</p>
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    /** Raíz del servidor que se precalienta durante la carga. */
    private static final String SERVER_URL = "https://taller-app.example/";

    /** Tiempo mínimo total que debe verse la pantalla de carga. */
    private static final long MIN_DURATION_MS = 4200L;
    /** Margen antes del traspaso a la actividad principal. */
    private static final long HANDOFF_DELAY_MS = 350L;

    /** Un paso de la carga: porcentaje final, etiqueta y trabajo a ejecutar. */
    private static final class Step {
        final int percent;
        final int message;
        final Runnable work;

        Step(int percent, int message, Runnable work) {
            this.percent = percent;
            this.message = message;
            this.work = work;
        }
    }

    // Referencias a vistas: se asignan en onCreate y se leen en el hilo principal.
    private ProgressBar progress;
    private TextView status;
    private TextView percent;

    private ObjectAnimator progressAnim;

    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both flags cross threads: cancelled is set on main and read by the loader; online is set by
     * the loader and read in showStep.
     */
    private volatile boolean cancelled;
    private volatile boolean online = true;

    /** Construye la lista de pasos; el paso de red guarda si hay conexión. */
    private List<Step> buildSteps() {
        // Order matters: the network step must come first, because warmUpServer and showStep read
        // the online flag it writes. Percentages must grow so the bar never moves back.
        return Arrays.asList(
                new Step(18, R.string.tm_step_network, () -> online = hasInternet()),
                new Step(55, R.string.tm_step_server, this::warmUpServer),
                new Step(80, R.string.tm_step_modules, () -> {
                    // Sin trabajo: solo avanza la barra.
                }),
                new Step(96, R.string.tm_step_open, () -> {
                    // El cambio de actividad ocurre al terminar la secuencia.
                }),
                new Step(100, R.string.tm_step_ready, () -> {
                    // Cierre de la barra antes del traspaso.
                })
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Si la app ya tiene una tarea abierta, no reiniciar la carga desde el launcher.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_splash);

        progress = findViewById(R.id.progress);
        status = findViewById(R.id.status);
        percent = findViewById(R.id.percent);

        setupWordmark();
        setupLanes();
        introText(findViewById(R.id.wordmark), 600);
        introText(findViewById(R.id.tagline), 900);

        startLoading();
    }

    /** Pinta "MASTER" en celeste dentro del wordmark. */
    private void setupWordmark() {
        TextView wordmark = findViewById(R.id.wordmark);
        String text = "TALLER MASTER";
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.tm_sky)),
                7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // "MASTER"
        wordmark.setText(span);
    }

    /** Configura, ya inflados, los cuatro carriles con su iconografía, velocidad y dirección. */
    private void setupLanes() {
        DeviceLaneView lane1 = findViewById(R.id.lane1);
        lane1.configure(new int[]{R.drawable.ic_dev_laptop, R.drawable.ic_dev_phone, R.drawable.ic_dev_cpu, R.drawable.ic_dev_ram, R.drawable.ic_dev_tablet, R.drawable.ic_dev_aio, R.drawable.ic_dev_watch, R.drawable.ic_dev_hdd, R.drawable.ic_dev_ssd},
                46f, 26f, 30f, false, 0.85f, true);
        DeviceLaneView lane2 = findViewById(R.id.lane2);
        lane2.configure(new int[]{R.drawable.ic_dev_ssd, R.drawable.ic_dev_watch, R.drawable.ic_dev_laptop, R.drawable.ic_dev_hdd, R.drawable.ic_dev_phone, R.drawable.ic_dev_ram, R.drawable.ic_dev_aio, R.drawable.ic_dev_cpu, R.drawable.ic_dev_tablet},
                30f, 26f, 15f, true, 0.35f, false);
        DeviceLaneView lane3 = findViewById(R.id.lane3);
        lane3.configure(new int[]{R.drawable.ic_dev_tablet, R.drawable.ic_dev_ram, R.drawable.ic_dev_aio, R.drawable.ic_dev_phone, R.drawable.ic_dev_hdd, R.drawable.ic_dev_laptop, R.drawable.ic_dev_ssd, R.drawable.ic_dev_watch, R.drawable.ic_dev_cpu},
                30f, 26f, 17f, false, 0.35f, false);
        DeviceLaneView lane4 = findViewById(R.id.lane4);
        lane4.configure(new int[]{R.drawable.ic_dev_aio, R.drawable.ic_dev_hdd, R.drawable.ic_dev_watch, R.drawable.ic_dev_ssd, R.drawable.ic_dev_cpu, R.drawable.ic_dev_laptop, R.drawable.ic_dev_ram, R.drawable.ic_dev_phone, R.drawable.ic_dev_tablet},
                46f, 26f, 32f, true, 0.85f, true);
    }

    /** Aparición suave del texto acompañada de un ascenso de pocos píxeles. */
    private void introText(View view, long delay) {
        view.setAlpha(0f);
        float density = getResources().getDisplayMetrics().density;
        view.setTranslationY(8f * density);
        view.animate().alpha(1f).translationY(0f)
                .setStartDelay(delay).setDuration(800)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Indica si la red activa ofrece acceso a internet
     * ({@code NetworkCapabilities#NET_CAPABILITY_INTERNET}). Ante cualquier duda devuelve
     * {@code true} para no bloquear la entrada.
     */
    private boolean hasInternet() {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service counts as online, a missing active network as
            // offline, and any exception as online.
            if (manager == null) return true;
            Network active = manager.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true; // sin certeza, no bloquear la app de entrada
        }
    }

    /**
     * Precalienta la conexión contra la raíz del servidor. Nunca bloquea la entrada: sin red
     * muestra el aviso de modo sin conexión, y si el servidor no responde solo lo registra.
     */
    private void warmUpServer() {
        if (!online) {
            // View changes go through main because this runs on the loader thread.
            main.post(() -> status.setText(R.string.tm_step_offline));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            connection.setRequestMethod("HEAD"); // no descarga el cuerpo, solo abre la conexión
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setInstanceFollowRedirects(true);
            // Asking for the response code is what actually opens the connection; the code itself
            // is only logged.
            int code = connection.getResponseCode(); // abrir conexión / TLS / head
            Log.d(TAG, "Servidor respondió " + code);
        } catch (Exception e) {
            // Servidor lento o inaccesible: no es bloqueante, solo se registra.
            Log.w(TAG, "No se pudo contactar al servidor: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Ejecuta la secuencia de pasos en segundo plano con una duración mínima por paso. */
    private void startLoading() {
        final List<Step> steps = buildSteps();
        // Each step gets an equal share of the minimum time: 4200 / 5 = 840 ms. A faster step
        // sleeps the rest. A slower one, such as a warm-up that waits out its 3.5 s timeouts,
        // simply runs longer.
        final long minPerStep = MIN_DURATION_MS / steps.size();

        loader.execute(() -> {
            for (Step step : steps) {
                if (cancelled) return;

                // Posted before the work runs, so the label and the bar animation start while the
                // step is still working.
                main.post(() -> showStep(step, minPerStep));

                // Tiempo medido con el reloj monótono (SystemClock).
                long sectionStart = SystemClock.elapsedRealtime();
                try {
                    // A failing step is logged and the sequence goes on, so the app still opens.
                    step.work.run();
                } catch (Exception e) {
                    Log.e(TAG, "Fallo en paso de carga", e);
                }
                long spent = SystemClock.elapsedRealtime() - sectionStart;

                if (spent < minPerStep) {
                    // SystemClock.sleep is not cut short by interruption, so after onDestroy the
                    // loop stops at the next cancelled check.
                    SystemClock.sleep(minPerStep - spent); // completar la duración mínima del paso
                }
            }
            if (!cancelled) {
                // Short pause after the bar reaches 100% before switching activities.
                main.postDelayed(this::openApp, HANDOFF_DELAY_MS);
            }
        });
    }

    /** Muestra el paso actual (todas las asignaciones de vistas se quedan aquí, en main). */
    private void showStep(Step step, long duration) {
        if (cancelled) return;
        // When offline, the server label is skipped, and the status keeps the previous text until
        // the offline notice from warmUpServer arrives.
        if (step.message != R.string.tm_step_server || online) {
            status.setText(step.message);
        }
        // Progress runs in tenths of a percent: 18% becomes 180, and the listener divides by 10 to
        // show 18 again.
        animateProgressTo(step.percent * 10, duration);
    }

    private void animateProgressTo(int targetTenths, long duration) {
        if (progressAnim != null) progressAnim.cancel();
        // Starting from the current value lets a cancelled earlier animation hand over without a
        // jump.
        progressAnim = ObjectAnimator.ofInt(progress, "progress", progress.getProgress(),
                targetTenths);
        progressAnim.setDuration(duration);
        progressAnim.setInterpolator(new DecelerateInterpolator());
        progressAnim.addUpdateListener(a -> {
            int value = (int) a.getAnimatedValue(); // décimas de porcentaje
            percent.setText(String.format(Locale.US, "%d%%", value / 10));
        });
        progressAnim.start();
    }

    /** Traspaso a la actividad principal, conservando deep links y extras, con fundido. */
    private void openApp() {
        // A delayed post can fire after finish() but before onDestroy clears the queue.
        if (isFinishing() || cancelled) return;
        Intent intent = new Intent(this, MainActivity.class);
        // Conservar deep links o parámetros que lleguen al launcher.
        Intent launch = getIntent();
        if (launch != null) {
            if (launch.getData() != null) intent.setData(launch.getData());
            if (launch.getExtras() != null) intent.putExtras(launch.getExtras());
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Set first, so the loader thread and any showStep still queued see it before the queue is
        // cleared.
        cancelled = true;             // detiene el encadenamiento de pasos pendientes
        loader.shutdownNow();         // interrumpe el hilo de carga
        main.removeCallbacksAndMessages(null); // no seguir publicando en una actividad muerta
        if (progressAnim != null) progressAnim.cancel();
        super.onDestroy();
    }
}
