/*
 * Downloads a revocation-server configuration and then each certificate revocation list (CRL) it
 * lists over HTTPS, stores each CRL in the storage facility, and reports progress to subscribers.
 * start() posts a runner on a main-looper Handler after 3 seconds. Each run hands the download
 * work to a cached thread pool and reposts itself 3 hours later. When a run records an error,
 * restartCrlServiceOnError swaps in a runner that first fires after 10 minutes. Every progress
 * step is packed into an Intent and unpacked in sendBroadcast, which delivers a RevocationEvent to
 * the subscribers on an executor thread.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import by.peltelin.softwarecashdesk.config.AppConfigInterface;
import by.peltelin.softwarecashdesk.config.CrlConfig;
import by.peltelin.softwarecashdesk.config.CrlConfigParser;
import by.peltelin.softwarecashdesk.config.RevocationServerConfigInterface;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorageFacility;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadConfigSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.StartDownloadCrlEvent;
import by.peltelin.softwarecashdesk.util.X509Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DefaultRevocationService implements RevocationService {

    /**
     * Intent action and extra keys: the notify methods write them and sendBroadcast reads them
     * back to rebuild the event data.
     */
    public static final String ACTION_CRL_EVENT = "by.peltelin.softwarecashdesk.fiscalserver.client.impl.action.crl.event";
    public static final String MESSAGE_LABEL = "extra.label";
    public static final String MESSAGE_RESULT = "extra.result";
    public static final String MESSAGE_EXTRA = "extra.bundle";
    public static final String MESSAGE_CRL_NUMBER = "extra.crl.number";
    public static final String MESSAGE_CRL_NEXT_UPDATE = "extra.crl.nextUpdate";
    public static final String MESSAGE_CRL_THIS_UPDATE = "extra.crl.thisUpdate";

    /**
     * Result codes carried in MESSAGE_RESULT; sendNotification maps START, OK and FAIL to their
     * event types.
     */
    public static final int MESSAGE_R_START = 1;
    public static final int MESSAGE_R_OK = 2;
    public static final int MESSAGE_R_FAIL = 3;

    /**
     * Delay between start() and the first download run.
     */
    public static final long FIRST_DELAY_MILLIS = 3 * 1000;

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Pause after each failing CRL before the next one is tried; an interrupt during this pause
     * ends the CRL loop.
     */
    private static final long ERR_SLEEP_MILLIS = 5 * 1000;
    /**
     * Delay before the retry run scheduled after a run that recorded an error.
     */
    private static final long ERR_DELAY_MILLIS = 600 * 1000;
    /**
     * 3 * 3600 * 1000 = 10,800,000 ms, the 3-hour period between regular runs.
     */
    private static final long NEXT_DELAY_MILLIS = 3 * 3600 * 1000;

    /**
     * Runnable currently posted on the handler. stop() sets it to null, and
     * restartCrlServiceOnError checks that null to tell whether the service was stopped.
     */
    private Runnable runner;

    /**
     * Guarded by the instance lock: subscribe, unsubscribe and notifySubscribers are all
     * synchronized.
     */
    private final List<RevocationSubscriber> subscribers = new ArrayList<>();

    private final Context context;
    private final CrlStorageFacility crlStorage;
    private final AppConfigInterface appConfig;
    /**
     * Download runs and notifications each go to this pool, so network work never runs on the main
     * looper. Because tasks can run on different threads, notifications for one run may reach
     * subscribers out of order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler;

    /**
     * Null until the first successful configuration download. After that, each successful download
     * replaces it from an executor thread.
     */
    private RevocationServerConfigInterface crlConfig;

    public DefaultRevocationService(AppConfigInterface config, Context context, CrlStorageFacility crlStorage) {
        this.context = context;
        this.appConfig = config;
        this.crlStorage = crlStorage;
        // Bound to the main looper, so the runner always executes on the main thread, whichever
        // thread called start().
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public synchronized void start() {
        // Only schedules the first run, 3 seconds later; later runs are scheduled by the runner
        // itself.
        startCrlService(FIRST_DELAY_MILLIS);
    }

    @Override
    public synchronized void stop() {
        // Removes the pending run and clears runner. A download already on the executor still
        // finishes, but its error path then finds runner null and schedules nothing.
        stopCrlService();
        runner = null;
    }

    private void startCrlService(long delay) {
        // The runner reposts itself in finally, so the 3-hour cycle continues even if handing the
        // task to the executor throws. doCrlTask only queues the work, so the period counts from
        // queuing, not from when the download ends.
        runner = new Runnable() {
            @Override
            public void run() {
                try {
                    doCrlTask();
                } finally {
                    handler.postDelayed(this, NEXT_DELAY_MILLIS);
                }
            }
        };

        handler.postDelayed(runner, delay);
    }

    private void stopCrlService() {
        // runner is null before the first start().
        if (runner != null)
            handler.removeCallbacks(runner);
    }

    /**
     * Called from an executor thread after a failed CRL. It drops the pending 3-hour run and posts
     * a fresh runner after ERR_DELAY_MILLIS (600,000 ms, 10 minutes). That runner then returns to
     * the 3-hour period. If stop() was called meanwhile, the service stays stopped.
     */
    private synchronized void restartCrlServiceOnError() {
        if (runner == null)
            return;
        stopCrlService();
        startCrlService(ERR_DELAY_MILLIS);
    }

    private Context getApplicationContext() {
        return context;
    }

    private void notifyOnStart(String label) {
        Intent i = new Intent(ACTION_CRL_EVENT);
        i.putExtra(MESSAGE_LABEL, label);
        i.putExtra(MESSAGE_RESULT, MESSAGE_R_START);
        sendBroadcast(i);
    }

    private void notifyOnSuccess(String label, X509CRL crl) {
        Intent i = new Intent(ACTION_CRL_EVENT);
        i.putExtra(MESSAGE_LABEL, label);
        i.putExtra(MESSAGE_RESULT, MESSAGE_R_OK);

        // crl is null for the configuration step. Without CRL extras, sendBroadcast reads
        // crlNumber as 0 and no CRL info is built, so sendNotification emits
        // DownloadConfigSuccededEvent.
        if (crl != null) {
            X509Utilities.CRLInfo prop = X509Utilities.readCrlProperties(crl);
            i.putExtra(MESSAGE_CRL_NUMBER, prop.getCrlNumberLong());
            i.putExtra(MESSAGE_CRL_THIS_UPDATE, prop.thisUpdate.getTime());
            i.putExtra(MESSAGE_CRL_NEXT_UPDATE, prop.nextUpdate.getTime());
        }
        sendBroadcast(i);
    }

    private void notifyOnError(String label, Exception e) {
        Intent i = new Intent(ACTION_CRL_EVENT);
        i.putExtra(MESSAGE_LABEL, label);
        i.putExtra(MESSAGE_RESULT, MESSAGE_R_FAIL);
        Bundle extras = new Bundle();
        // The exception travels as a Serializable in the extras bundle and is cast back to
        // Exception in sendBroadcast.
        extras.putSerializable(MESSAGE_EXTRA, e);
        i.putExtras(extras);

        sendBroadcast(i);
    }

    @Override
    public synchronized void subscribe(RevocationSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    @Override
    public synchronized void unsubscribe(RevocationSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    // Имитируем механизм broadcast messaging
    private void sendBroadcast(Intent intent) {
        String action = intent.getAction();
        if (ACTION_CRL_EVENT.equals(action)) {

            String label = intent.getStringExtra(MESSAGE_LABEL);

            // A missing result is treated as OK. Missing CRL dates default to -1, which becomes 1
            // ms before the epoch.
            int result = intent.getIntExtra(MESSAGE_RESULT, MESSAGE_R_OK);
            long crlNumber = intent.getLongExtra(MESSAGE_CRL_NUMBER, 0);

            Date crlThisUpdate = new Date();
            crlThisUpdate.setTime(intent.getLongExtra(MESSAGE_CRL_THIS_UPDATE, -1));

            Date crlNextUpdate = new Date();
            crlNextUpdate.setTime(intent.getLongExtra(MESSAGE_CRL_NEXT_UPDATE, -1));

            Exception e = null;
            // An exception is extracted only for FAIL results; for START and OK, e stays null.
            if (result == MESSAGE_R_FAIL) {
                Bundle xtra = intent.getExtras();
                if (xtra != null) {
                    Serializable o = xtra.getSerializable(MESSAGE_EXTRA);
                    if (o != null) {
                        e = (Exception) o;
                    }
                }
            }

            X509Utilities.CRLInfo crlInfo = null;
            // CRL info is built only for OK with a non-zero number. For example, an OK result from
            // the configuration step (no number, so 0) reaches subscribers as
            // DownloadConfigSuccededEvent, and so would a CRL whose number is 0.
            if (result == MESSAGE_R_OK && crlNumber != 0) {
                crlInfo = new X509Utilities.CRLInfo();
                crlInfo.crlNumber = BigInteger.valueOf(crlNumber);
                crlInfo.thisUpdate = crlThisUpdate;
                crlInfo.nextUpdate = crlNextUpdate;
            }

            final NotifyParams params = new NotifyParams(label, result, crlInfo, e);
            doNotifyTask(params);
        }
    }

    /**
     * Carries the event data decoded in sendBroadcast to the executor task that builds the event.
     */
    private static class NotifyParams {

        String label;
        X509Utilities.CRLInfo crlInfo;
        int result;
        Exception e;

        public NotifyParams(String label, int result, X509Utilities.CRLInfo crlInfo, Exception e) {
            this.label = label;
            this.crlInfo = crlInfo;
            this.result = result;
            this.e = e;
        }

        @Override
        public String toString() {
            return "NotifyParams{" +
                    "crlInfo=" + crlInfo +
                    ", label='" + label + '\'' +
                    ", result=" + result +
                    ", e=" + e +
                    '}';
        }

    }

    private void doNotifyTask(final NotifyParams params) {
        // Runs delivery on a pool thread and discards anything it throws. Since notifySubscribers
        // loops over the list, a subscriber that throws stops delivery of that event to the
        // subscribers after it.
        executor.execute(() -> {
            try {
                sendNotification(params.label, params.crlInfo, params.result, params.e);
            } catch (Exception x) {
            }
        });
    }

    private void doCrlTask() {
        // Any exception from doOneTask is discarded here, including a failed configuration
        // download, which leaves the regular 3-hour schedule in place.
        executor.execute(() -> {
            try {
                doOneTask();
            } catch (Exception x) {
            }
        });
    }

    private void sendNotification(String label, X509Utilities.CRLInfo info, int result, Exception e) {
        RevocationEvent evt = null;
        // A result code outside the three constants leaves evt null, and nothing is delivered.
        switch (result) {
            case MESSAGE_R_START:
                evt = new StartDownloadCrlEvent(this, label);
                break;
            case MESSAGE_R_OK:
                if (info != null) {
                    evt = new DownloadCrlSuccededEvent(this, label, info.thisUpdate, info.getCrlNumberLong());
                } else {
                    evt = new DownloadConfigSuccededEvent(this, label);
                }
                break;
            case MESSAGE_R_FAIL:
                evt = new DownloadCrlErrorEvent(this, label, e);
                break;
        }

        if (evt != null) {
            notifySubscribers(evt);
        }
    }

    /**
     * Subscriber callbacks run while the lock is held, so subscribe, unsubscribe, start and stop
     * block until delivery finishes.
     */
    private synchronized void notifySubscribers(RevocationEvent evt) {
        for (RevocationSubscriber s : subscribers) {
            s.onRevocationServiceEvent(evt);
        }
    }

    private boolean doOneTask() throws Exception {
        boolean wasError = false;

        // A new HTTP client is built for every run from the current trust configuration and the
        // CRL storage.
        DefaultHttpClient.Builder httpClientBuilder = new DefaultHttpClient.Builder();

        OkHttpClient httpClient = httpClientBuilder.context(context)
                .trustConfig(appConfig.getFiscalServerConfig().getTrustConfig())
                .cipherSuites("DHT-BIGN-BELT-CTR-HBELT,DHE-BIGN-BELT-CTR-HBELT,AVSTB-BDH-GOST89")    // for HTTPS
                .connectTimeout(20)
                .readTimeout(30)
                .crlStorage(crlStorage)
                .ignoreCrl()    // ставим признак получения файлов CRL - не контролируем отзыв сертификата СОС в момент получения этого файла
                .build().getHttpClient();

        // Throws on any failure. The rest of this method is then skipped, so no CRL is fetched and
        // no error retry is scheduled.
        downloadCrlConfig(httpClient);

        if (crlConfig != null) {
            List<CrlConfig> configs = crlConfig.getCrlConfigs();
            // Each CRL is handled independently. A failure is reported, marks the run as failed,
            // pauses 5 seconds and moves on to the next entry.
            for (CrlConfig cfg : configs) {
                String url = cfg.getUrl();
                String label = cfg.getLabel();
                try {
                    notifyOnStart(label);
                    byte[] data = loadCrl(crlStorage, httpClient, url);
                    // An empty body stores nothing and sends neither a success nor an error event
                    // after the start event.
                    if (data.length > 0) {
                        // Stored under a key built from the label. The CRL returned by put
                        // supplies the number and dates broadcast to subscribers.
                        X509CRL crl = crlStorage.put(new CrlStorageFacility.SimpleCrlKey(label), data);
                        notifyOnSuccess(label, crl); // передаем CRL для оповещения получателей
                    }
                } catch (Exception e) {
                    wasError = true;
                    notifyOnError(label, e);
                    try {
                        Thread.sleep(ERR_SLEEP_MILLIS);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }
        } else {
            wasError = true;
        }

        // At least one failed CRL, or a null configuration, replaces the 3-hour schedule with a
        // 10-minute retry.
        if (wasError) {
            restartCrlServiceOnError();
        }

        return true;
    }

    private void downloadCrlConfig(OkHttpClient httpClient) throws IOException {
        // One label is shared by the start, success and error events of the configuration step.
        final String label = "Конфигурация СОС";
        notifyOnStart(label);
        try {
            byte[] data = loadData(
                    httpClient,
                    appConfig.getFiscalServerConfig().getCrlConfigUrl()
            );
            // A null or empty body counts as a failed download.
            if (data == null || data.length == 0) {
                throw new IOException("Данные конфигурации СОС не получены");
            }
            // The body is decoded as UTF-8 and parsed together with the cash-document URL. Each
            // success overwrites the previous configuration.
            crlConfig = new CrlConfigParser(
                    new String(data, "UTF-8"),
                    appConfig.getFiscalServerConfig().getCashDocUrl()
            ).getRevocationServerConfig();

            notifyOnSuccess(label, null);
        } catch (Exception e) {
            notifyOnError(label, e);
            throw new IOException(e);
        }
    }

    private byte[] loadCrl(CrlStorageFacility crlStorage, OkHttpClient httpClient, String urlString) throws IOException {
        // Fetches the URL through loadData; the storage argument plays no part in the download.
        return loadData(httpClient, urlString);
    }

    private byte[] loadData(OkHttpClient httpClient, String urlString) throws IOException {
        Request request = new Request.Builder()
                .url(urlString)
                .build();

        // Synchronous call; it always runs on an executor thread here.
        Response response = httpClient.newCall(request).execute();
        checkSucceeded(response);

        // Reads the whole body into memory in chunks of up to BUFFER_SIZE (16 KiB) bytes.
        InputStream is = response.body().byteStream();
        try {
            BufferedInputStream input = new BufferedInputStream(is);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] data = new byte[BUFFER_SIZE];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                return output.toByteArray();
            } finally {
                // The buffered wrapper is closed first, then the raw stream in the outer finally.
                input.close();
            }
        } finally {
            is.close();
        }
    }

    private void checkSucceeded(Response response) throws IOException {
        int code = response.code();
        // Only exactly 200 counts as success; any other code, such as 201 or 304, closes the
        // response and throws with the code and message.
        if (code != 200) {
            response.close();
            throw new IOException("Unexpected response [" + code + "]" + (response.message() != null ? " " + response.message() : ""));
        }
    }

}
