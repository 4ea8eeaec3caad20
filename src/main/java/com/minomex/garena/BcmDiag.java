/*
 * Keeps a rolling trail of activity lifecycle events and touch-downs plus a heartbeat state file,
 * and on the next start decides whether the previous session ended abnormally and uploads a
 * report. start loads the previous estado.json, rewrites it as running, then schedules a 5-second
 * heartbeat and a one-time report 20 seconds later on a private handler thread. Lifecycle
 * callbacks and a wrapped Window.Callback feed the trail, and the default uncaught handler saves
 * crash.json. relatar combines system exit records (API 30+), the saved crash and the previous
 * trail, sends them, and keeps a pending copy after a failed send.
 */
package com.minomex.garena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diagnóstico autônomo do Arise BCM.
 *
 * Grava num arquivo a linha do tempo das telas do app e, no próximo boot,
 * decide sozinho se a sessão anterior morreu — e de que jeito. No Android 11+
 * o sistema lista as saídas de verdade via ApplicationExitInfo. Até Android 10
 * não existe esse diário; vale a marcação local de sessão não encerrada.
 *
 * Proteções:
 *   - isolamento: todo ponto público engole qualquer Throwable. Diagnóstico
 *     nunca lança.
 *   - uncaught handler grava o crash em crash.json antes de repassar ao anterior.
 *   - flush do estado a cada 5s.
 *   - relatório com limite de tentativas; gravação por .tmp+rename.
 */

public final class BcmDiag {

    private BcmDiag() {}

    /**
     * Heartbeat period: the beat timestamp in estado.json is refreshed this often, so the uptime
     * of a killed session is known to within about five seconds.
     */
    private static final long BATIDA_MS = 5000;
    /**
     * Trail capacity; marcar drops the oldest entries beyond this count.
     */
    private static final int TRILHA_MAX = 60;

    /* ===== início ===== */

    private static final Object TRAVA = new Object();
    /**
     * Set under TRAVA before the rest of setup, so only the first start call proceeds and a later
     * failure in setup is never retried.
     */
    private static boolean iniciado = false;
    private static Application app;
    private static File dir;
    private static Handler handler;
    /**
     * Wall-clock start written to the state file; inicioMono is the monotonic base for trail
     * offsets, which clock changes do not affect.
     */
    private static long inicioReal;      // epoch
    private static long inicioMono;      // elapsedRealtime
    private static String did = "", aid = "";
    private static String ultimaTela = "";
    private static final List<String> trilha = new ArrayList<>();
    /**
     * Persisted as "clean"; true only after the last finishing activity is destroyed, and cleared
     * again by any new activity.
     */
    private static boolean limpo = false;
    /**
     * Activities created but not yet destroyed; never decremented below zero.
     */
    private static int ativas = 0;
    /**
     * Timestamp of the newest system exit already reported; exits at or before it are skipped so
     * they are not sent twice.
     */
    private static long ultimaSaida = 0;

    /** Ponto único. Pode chamar em qualquer thread; nunca lança. */
    public static void start(Application app) {
        try {
            synchronized (TRAVA) {
                if (iniciado || app == null) return;
                iniciado = true;
            }
            BcmDiag.app = app;
            dir = new File(app.getFilesDir(), "bcm-diag");
            // If the directory cannot be created, start returns with iniciado already true, so
            // diagnostics stay off for this process.
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            inicioReal = System.currentTimeMillis();
            inicioMono = SystemClock.elapsedRealtime();

            // ler gives an empty object for a missing or unreadable file, so a first run sees no
            // previous session.
            JSONObject antigo = ler(new File(dir, "estado.json"));
            did = antigo.optString("did", "");
            aid = antigo.optString("aid", "");
            // An absent or shorter-than-8 id is replaced by 16 new hex characters.
            if (did.length() < 8) did = aleatorio();
            // A first run has no running key, so it is never counted as abnormal.
            boolean abnormal = antigo.has("running") && antigo.optBoolean("running") && !antigo.optBoolean("clean");
            // Last heartbeat minus start, e.g. start 1000 and beat 61000 give 60000 ms; 0 when
            // both keys are missing.
            long ateUp = antigo.optLong("beat", 0) - antigo.optLong("start", 0);
            final String telaAntes = antigo.optString("tela", "");
            ultimaSaida = antigo.optLong("last_exit_ts", 0);
            final JSONArray trilhaAntes = antigo.optJSONArray("trail");

            // Overwrites the old state only after its values were captured above, marking this
            // session running with clean false as early as possible.
            gravarEstado();

            HandlerThread ht = new HandlerThread("bcm-diag", 1);
            ht.start();
            handler = new Handler(ht.getLooper());

            instalarExcecao();
            app.registerActivityLifecycleCallbacks(new Ciclo());

            // Each run writes the state and then reposts itself, so the heartbeat continues for
            // the life of the thread.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    try { gravarEstado(); } catch (Throwable ignored) {}
                    handler.postDelayed(this, BATIDA_MS);
                }
            }, BATIDA_MS);

            // The report uses values captured from the old state, since estado.json now describes
            // the current session.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    try { relatar(abnormal, ateUp, telaAntes, trilhaAntes); } catch (Throwable ignored) {}
                }
            }, 20000);
        } catch (Throwable e) {
            // diagnóstico nunca derruba o jogo
        }
    }

    /** Aid da conta do jogo (cid numérico). Chamar quando a conta fica conhecida. */
    public static void setAccount(Context ctx, String cid) {
        try {
            // Accepts 1 to 10 digits with no leading zero; e.g. "42" becomes ARISE-000042.
            // Anything else leaves aid unchanged, and the new aid is persisted on the next
            // gravarEstado.
            if (cid != null && cid.matches("[1-9][0-9]{0,9}")) {
                aid = String.format(Locale.US, "ARISE-%06d", Long.parseLong(cid));
            }
        } catch (Throwable ignored) {}
    }

    /* ===== estado local ===== */

    private static String aleatorio() {
        byte[] b = new byte[8];
        new Random().nextBytes(b);
        StringBuilder s = new StringBuilder();
        // Negative bytes format as their unsigned value, so each byte gives exactly two hex digits
        // and the id is 16 characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Any failure, including malformed JSON, returns an empty object instead of throwing.
     */
    private static JSONObject ler(File f) {
        try {
            try (InputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) o.write(buf, 0, n);
                return new JSONObject(new String(o.toByteArray(), "UTF-8"));
            }
        } catch (Throwable e) { return new JSONObject(); }
    }

    /**
     * Writes to the path plus .tmp and renames over f; if the rename fails it writes f directly
     * and deletes the temp. Errors are swallowed, so callers cannot tell whether the write
     * happened.
     */
    private static void escrever(File f, String conteudo) {
        try {
            File tmp = new File(f.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(conteudo.getBytes("UTF-8"));
            }
            if (!tmp.renameTo(f)) {
                try (OutputStream out = new FileOutputStream(f)) {
                    out.write(conteudo.getBytes("UTF-8"));
                }
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        } catch (Throwable ignored) {}
    }

    private static synchronized void gravarEstado() {
        try {
            JSONObject e = new JSONObject();
            // running is always true here; only the lifecycle code sets clean through limpo.
            e.put("did", did).put("aid", aid).put("running", true).put("clean", limpo)
                    .put("start", inicioReal).put("beat", System.currentTimeMillis())
                    .put("tela", ultimaTela).put("last_exit_ts", ultimaSaida);
            JSONArray t = new JSONArray();
            // The trail is copied under its own lock because marcar may add to it from another
            // thread while this runs on the handler thread.
            synchronized (trilha) { for (String s : trilha) t.put(s); }
            e.put("trail", t);
            escrever(new File(dir, "estado.json"), e.toString());
        } catch (Throwable ignored) {}
    }

    /* ===== trilha ===== */

    private static void marcar(String o) {
        // Offset since start in seconds with one decimal, e.g. 12345 ms gives "t+12.3s toque
        // 10,20"; lines longer than 70 characters are cut.
        long t = SystemClock.elapsedRealtime() - inicioMono;
        String linha = String.format(Locale.US, "t+%.1fs %s", t / 1000.0, o);
        synchronized (trilha) {
            trilha.add(linha.length() > 70 ? linha.substring(0, 70) : linha);
            while (trilha.size() > TRILHA_MAX) trilha.remove(0);
        }
    }

    /* ===== instrumentação ===== */

    private static void instalarExcecao() {
        // The previous handler is kept and called afterwards, so the normal crash handling still
        // runs after the record is saved.
        final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    JSONObject j = new JSONObject();
                    j.put("ts", System.currentTimeMillis())
                            .put("thread", t.getName()).put("stack", sw.toString());
                    // Each crash overwrites crash.json, so only the latest remains until a
                    // successful report deletes it.
                    escrever(new File(dir, "crash.json"), j.toString());
                    // Flushes state so the saved trail includes the events up to the crash, with
                    // clean still false.
                    gravarEstado();
                } catch (Throwable ignored) {}
                if (anterior != null) anterior.uncaughtException(t, e);
            }
        });
    }

    /** Espia a superfície SEM mexer no jogo: envolve o Window.Callback da
     *  activity conservando o comportamento todo e anotando o toque na trilha. */
    private static void espiar(Activity a) {
        try {
            Window w = a.getWindow();
            final Window.Callback original = w.getCallback();
            // Skips windows without a callback or whose callback is already a proxy, so recreating
            // an activity does not stack wrappers.
            if (original == null || Proxy.isProxyClass(original.getClass())) return;
            InvocationHandler eco = new InvocationHandler() {
                @Override public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                    try {
                        // Only the ACTION_DOWN of dispatchTouchEvent is logged, with integer
                        // coordinates; logging errors never affect the forwarded call.
                        if ("dispatchTouchEvent".equals(m.getName()) && args != null && args.length == 1
                                && args[0] instanceof MotionEvent) {
                            MotionEvent e = (MotionEvent) args[0];
                            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                marcar("toque " + (int) e.getX() + "," + (int) e.getY());
                            }
                        }
                    } catch (Throwable ignored) {}
                    try {
                        // Every method, including the logged touch, is forwarded to the original
                        // callback with the same arguments and its result returned.
                        return m.invoke(original, args);
                    } catch (InvocationTargetException ite) {
                        // Unwraps the reflection wrapper so the caller sees the exception the
                        // original callback threw.
                        throw ite.getCause() != null ? ite.getCause() : ite;
                    }
                }
            };
            w.setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(), new Class[] {Window.Callback.class}, eco));
        } catch (Throwable ignored) {}
    }

    private static final class Ciclo implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) {
            ativas++;
            // A new activity means the session is running again and not cleanly finished.
            limpo = false;
            tela(a, "criada");
            espiar(a);
        }
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityResumed(Activity a) { tela(a, "aberta"); }
        @Override public void onActivityPaused(Activity a) { tela(a, "pausada"); }
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
        @Override public void onActivityDestroyed(Activity a) {
            // isFinishing separates a real close from a destroy without finishing, such as a
            // configuration change.
            tela(a, a.isFinishing() ? "fechada" : "destruida");
            if (ativas > 0) ativas--;
            // A clean end is recorded only when a finishing activity leaves no live ones, and it
            // is written at once because the process may stop before the next heartbeat.
            if (a.isFinishing() && ativas == 0) {
                limpo = true;
                gravarEstado();
            }
        }
        private void tela(Activity a, String qual) {
            String nome = a.getClass().getSimpleName();
            // Only created and resumed events update the last screen, so pause and destroy entries
            // do not replace it.
            if (qual.equals("criada") || qual.equals("aberta")) ultimaTela = nome;
            marcar("a:" + nome + ":" + qual);
        }
    }

    /* ===== ApplicationExitInfo (Android 11+) ===== */

    private static boolean anormal(int reason) {
        for (int r : ANORMAL) if (r == reason) return true;
        return false;
    }

    /**
     * Exit reasons that count as abnormal; exits with any other reason are not reported.
     */
    private static final int[] ANORMAL = new int[] {
            ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_SIGNALED,
            ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, ApplicationExitInfo.REASON_OTHER,
            ApplicationExitInfo.REASON_DEPENDENCY_DIED
    };

    /**
     * Returns an empty array below API 30 or on any error; otherwise keeps at most 5 exits that
     * are newer than desde, belong to this package's main process, have an abnormal reason and
     * have importance at most IMPORTANCE_PERCEPTIBLE.
     */
    private static JSONArray saidas(long desde) {
        JSONArray arr = new JSONArray();
        try {
            if (Build.VERSION.SDK_INT < 30) return arr;
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means the caller's own package, pid 0 means every process, and at
            // most 8 records are returned.
            List<ApplicationExitInfo> lista = am.getHistoricalProcessExitReasons(null, 0, 8);
            for (ApplicationExitInfo i : lista) {
                if (i.getTimestamp() <= desde) continue;
                if (!app.getPackageName().equals(i.getProcessName())) continue;
                if (!anormal(i.getReason())) continue;
                // só conta o processo visível (importância <= perceptível)
                if (i.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) continue;
                JSONObject e = new JSONObject();
                e.put("ts", i.getTimestamp()).put("reason", i.getReason())
                        .put("status", i.getStatus()).put("imp", i.getImportance())
                        .put("desc", i.getDescription() == null ? "" : i.getDescription())
                        .put("pss_kb", i.getPss()).put("rss_kb", i.getRss());
                arr.put(e);
                if (arr.length() >= 5) break;
            }
        } catch (Throwable ignored) {}
        return arr;
    }

    private static JSONObject aparelho() throws Exception {
        JSONObject d = new JSONObject();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        d.put("model", Build.MODEL).put("brand", Build.BRAND).put("sdk", Build.VERSION.SDK_INT)
                .put("rel", Build.VERSION.RELEASE)
                .put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "")
                .put("ram_mb", mi.totalMem / (1024 * 1024)).put("avail_mb", mi.availMem / (1024 * 1024))
                .put("low_mem", mi.lowMemory).put("cores", Runtime.getRuntime().availableProcessors())
                .put("dpi", dm.densityDpi).put("w", dm.widthPixels).put("h", dm.heightPixels);
        return d;
    }

    /* ===== relatório ===== */

    private static void relatar(boolean abnormalAntes, long ateUpBeat,
                                String telaAntes, JSONArray trilhaAntes) throws Exception {
        // Captured first so the newest-exit calculation after sending starts from the value that
        // filtered these exits.
        final long ultimaSaidaAlvo = ultimaSaida;
        File pend = new File(dir, "pendente.json");
        File ultimoCrash = new File(dir, "crash.json");
        JSONObject corpo = null;
        // A pending report from an earlier failed send is resent unchanged, unless it has already
        // failed three times, in which case it is deleted and a fresh report is considered.
        if (pend.isFile()) {
            JSONObject c = ler(pend);
            if (c.optInt("tentativas", 0) >= 3) pend.delete();
            else corpo = c;
        }
        if (corpo == null) {
            JSONArray saidas = saidas(ultimaSaidaAlvo);
            boolean crash = ultimoCrash.isFile();
            // Sem ApplicationExitInfo (Android < 11): sessão anterior que não
            // terminou limpa e chegou a bater pelo menos uma vez.
            boolean fallback = Build.VERSION.SDK_INT < 30 && abnormalAntes && ateUpBeat > 0;
            // Nothing to send: no new abnormal exits, no saved crash and no pre-API-30 fallback.
            if (saidas.length() == 0 && !crash && !fallback) return;

            corpo = new JSONObject();
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            corpo.put("v", 1).put("did", did).put("aid", aid)
                    .put("app", pi.versionName).put("dev", aparelho());
            corpo.put("prev", new JSONObject()
                    .put("clean", !abnormalAntes).put("up_s", Math.max(0, ateUpBeat / 1000))
                    .put("last_act", telaAntes));
            corpo.put("exits", saidas);
            if (crash) {
                JSONObject c = ler(ultimoCrash);
                // The stack is cut to 8000 characters so that a deep one still fits enviar's
                // 19000-byte limit.
                String pilha = c.optString("stack");
                corpo.put("crash", new JSONObject().put("ts", c.optLong("ts"))
                        .put("thread", c.optString("thread"))
                        .put("stack", pilha.length() > 8000 ? pilha.substring(0, 8000) : pilha));
            }
            corpo.put("trail", trilhaAntes == null ? new JSONArray() : trilhaAntes);
        }
        if (enviar(corpo)) {
            JSONArray saidas = corpo.optJSONArray("exits");
            // On success, ultimaSaida advances to the newest exit timestamp in the body, and the
            // pending file is removed so it is not sent again; crash.json goes too only when it
            // holds the crash this body carried, since a newer crash must still be reported.
            long novoUlt = ultimaSaidaAlvo;
            if (saidas != null) {
                for (int i = 0; i < saidas.length(); i++) {
                    novoUlt = Math.max(novoUlt, saidas.getJSONObject(i).optLong("ts"));
                }
            }
            pend.delete();
            JSONObject enviado = corpo.optJSONObject("crash");
            if (enviado != null && enviado.optLong("ts") == ler(ultimoCrash).optLong("ts")) ultimoCrash.delete();
            ultimaSaida = novoUlt; // não reenviar as mesmas saídas
            gravarEstado();
        } else {
            // Each failed send increments tentativas and saves the body as pendente.json; after
            // the third failure the count reaches 3 and the next run discards it.
            corpo.put("tentativas", corpo.optInt("tentativas", 0) + 1);
            escrever(pend, corpo.toString());
        }
    }

    private static boolean enviar(JSONObject corpo) {
        HttpURLConnection c = null;
        try {
            // api_base da config de login nos assets
            String base;
            try (InputStream in = app.getAssets().open("arise-login-config.json")) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) != -1 && o.size() < 8192) o.write(buf, 0, n);
                base = new JSONObject(new String(o.toByteArray(), "UTF-8")).optString("api_base", "");
            }
            // url.txt no diretório de diagnóstico sobrepõe a base
            File ov = new File(dir, "url.txt");
            // url.txt, when present, replaces the asset base even if the asset's base was valid.
            if (ov.isFile()) {
                try (InputStream in = new FileInputStream(ov)) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];
                    int n;
                    while ((n = in.read(buf)) != -1 && o.size() < 512) o.write(buf, 0, n);
                    base = new String(o.toByteArray(), "UTF-8").trim();
                }
            }
            // The base must be http or https followed only by host and port characters, with no
            // path or trailing slash; anything else counts as a failed send.
            if (!base.matches("https?://[A-Za-z0-9.:\\-]{3,253}")) return false;

            c = (HttpURLConnection) new URL(base + "/arise/api/diag").openConnection();
            // BcmTls is applied only to HTTPS connections.
            if (c instanceof HttpsURLConnection) BcmTls.apply((HttpsURLConnection) c, app);

            byte[] data = corpo.toString().getBytes("UTF-8");
            // Bodies over 19000 bytes are never sent and count as a failed attempt.
            if (data.length > 19000) return false;
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) { out.write(data); }
            int code = c.getResponseCode();
            // A 400 response is also treated as delivered, so a body the server rejects is not
            // retried.
            return code == 200 || code == 400;
        } catch (Throwable e) {
            return false;
        } finally {
            // Disconnects on every path once a connection was opened.
            if (c != null) c.disconnect();
        }
    }
}
