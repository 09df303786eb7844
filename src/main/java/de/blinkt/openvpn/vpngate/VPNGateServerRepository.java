/*
 * Downloads the server list over HTTP, parses it into VPNGateServer rows and keeps the latest
 * result in a process-wide cache. ensureServersLoaded starts a fetch only when none is running and
 * the cache is empty. The fetch runs on one background thread and retries failures with growing
 * delays. Results and final errors are posted to the main thread, which replaces the cache, clears
 * the loading flag and calls each registered listener. A listener added after a load gets the
 * cached list at once.
 */
package de.blinkt.openvpn.vpngate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class VPNGateServerRepository
{
    private static final String SERVER_LIST_URL = "https://download.serverlist.example/list.txt";
    private static VPNGateServerRepository sInstance;

    public interface Listener
    {
        void onServerListUpdated(List<VPNGateServer> servers);
        void onServerListLoadFailed(String reason);
    }

    private final OkHttpClient mOkHttpClient;
    private final ExecutorService mExecutor;
    private final Handler mMainHandler;

    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final List<VPNGateServer> mCachedServers = new ArrayList<>();

    /**
     * Set under the cache lock and cleared only on the main thread after success or final failure;
     * volatile so the unlocked early check in ensureServersLoaded sees changes from other threads.
     */
    private volatile boolean mIsLoading;

    private VPNGateServerRepository()
    {
        mOkHttpClient = new OkHttpClient();
        mExecutor = Executors.newSingleThreadExecutor();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized VPNGateServerRepository getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new VPNGateServerRepository();
        }
        return sInstance;
    }

    public void ensureServersLoaded()
    {
        if (mIsLoading)
        {
            return;
        }

        // The emptiness check and raising the flag share one lock. A call after a finished load
        // returns without fetching, but a load that parsed no rows leaves the cache empty, so the
        // next call fetches again.
        synchronized (mCachedServers)
        {
            if (!mCachedServers.isEmpty())
            {
                return;
            }
            mIsLoading = true;
        }

        fetchServers();
    }

    public boolean isLoading()
    {
        return mIsLoading;
    }

    public List<VPNGateServer> getCachedServers()
    {
        synchronized (mCachedServers)
        {
            // Returns a copy, so callers cannot change the cache, and the lock is held only while
            // copying.
            return new ArrayList<>(mCachedServers);
        }
    }

    public void addListener(Listener listener)
    {
        if (listener == null)
        {
            return;
        }

        // addIfAbsent keeps a listener from being registered twice. The cached list is then
        // replayed at once on the caller's thread, not posted to the main thread.
        mListeners.addIfAbsent(listener);

        List<VPNGateServer> cached = getCachedServers();
        if (!cached.isEmpty())
        {
            listener.onServerListUpdated(Collections.unmodifiableList(cached));
        }
    }

    public void removeListener(Listener listener)
    {
        if (listener == null)
        {
            return;
        }
        mListeners.remove(listener);
    }

    private void fetchServers()
    {
        fetchServersWithRetry(0);
    }

    private void fetchServersWithRetry(final int retryCount)
    {
        // The executor has a single worker thread, so the download and any backoff sleep block it.
        // Each retry queues a new task rather than looping.
        mExecutor.execute(() -> {
            try
            {
                notifySuccess(downloadVPNGateServers());
            }
            catch (Exception ex)
            {
                int nextRetry = retryCount + 1;
                if (nextRetry <= 5)
                {
                    // exponential backoff: 100ms, 200ms, 400ms, ...
                    long delayMillis = (long) Math.pow(2, retryCount) * 100;
                    try
                    {
                        Thread.sleep(delayMillis);
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt status and reports the original download error
                        // instead of retrying.
                        Thread.currentThread().interrupt();
                        notifyError(ex.getLocalizedMessage());
                        return;
                    }
                    fetchServersWithRetry(nextRetry);
                }
                else
                {
                    notifyError(ex.getLocalizedMessage());
                }
            }
        });
    }

    private List<VPNGateServer> downloadVPNGateServers() throws IOException
    {
        // A system property, when set, replaces the default list URL.
        Request request = new Request.Builder()
            .url(System.getProperty("vpngate.serverlist.url", SERVER_LIST_URL))
            .build();

        // try-with-resources closes the response on every path, including the thrown IOExceptions,
        // which reach the retry logic.
        try (Response response = mOkHttpClient.newCall(request).execute())
        {
            if (!response.isSuccessful())
            {
                throw new IOException("HTTP " + response.code());
            }

            if (response.body() == null)
            {
                throw new IOException("Empty response");
            }

            return parseCSV(response.body().string());
        }
    }

    private List<VPNGateServer> parseCSV(String csvContent)
    {
        List<VPNGateServer> servers = new ArrayList<>();
        if (csvContent == null)
        {
            return servers;
        }

        String[] lines = csvContent.split("\n");

        for (String line : lines)
        {
            if (line == null)
            {
                continue;
            }

            String trimmedLine = line.trim();

            // Blank lines and lines starting with * or # are skipped as non-data rows; trimming
            // also drops a \r left by \r\n endings.
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("*") || trimmedLine.startsWith("#"))
            {
                continue;
            }

            // Limit -1 keeps trailing empty fields, so a row whose last columns are empty still
            // yields 15 parts; rows with fewer parts are dropped.
            String[] parts = trimmedLine.split(",", -1);

            if (parts.length < 15)
            {
                continue;
            }

            VPNGateServer server = new VPNGateServer();
            server.hostName = parts[0];
            server.ip = parts[1];
            server.score = parts[2];
            server.ping = parts[3];
            server.speed = parts[4];
            server.countryLong = parts[5];
            server.countryShort = parts[6];
            server.sessions = parts[7];
            // Columns 8 through 13 are not stored; column 14 holds the base64 config.
            server.openVPNConfigBase64 = parts[14];

            servers.add(server);
        }

        return servers;
    }

    private void notifySuccess(List<VPNGateServer> servers)
    {
        // The cache is replaced on the main thread, and the flag is cleared only after the cache
        // is filled, so a later ensureServersLoaded sees the new rows. Every listener receives the
        // same unmodifiable copy.
        mMainHandler.post(() -> {
            List<VPNGateServer> dataToDeliver;
            synchronized (mCachedServers)
            {
                mCachedServers.clear();
                mCachedServers.addAll(servers);
                dataToDeliver = new ArrayList<>(mCachedServers);
            }
            mIsLoading = false;
            List<VPNGateServer> immutableData = Collections.unmodifiableList(dataToDeliver);
            for (Listener listener : mListeners)
            {
                listener.onServerListUpdated(immutableData);
            }
        });
    }

    private void notifyError(String message)
    {
        // A null or empty exception message becomes "unknown error", so listeners always receive
        // text.
        final String finalMessage = (message != null && !message.isEmpty())
            ? message
            : "unknown error";

        mMainHandler.post(() -> {
            mIsLoading = false;
            for (Listener listener : mListeners)
            {
                listener.onServerListLoadFailed(finalMessage);
            }
        });
    }
}
