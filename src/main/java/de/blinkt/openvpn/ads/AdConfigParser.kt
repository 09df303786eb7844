/*
 * Fetches an XML ad configuration over HTTP and turns each advertisement element into an
 * Advertisement, with a cache-first strategy. loadFirstValidAdvertisement calls parseAds, which
 * returns the cached list when there is one and queues a background refresh, or else fetches from
 * the network, saves the result and returns it. The fetch goes through fetchRemoteAdsWithRetry,
 * then parseInputStream, createAdvertisement and getTagValue. The OkHttpClient lives in the
 * companion and is shared by all instances, while each instance has its own single-thread executor
 * and uses the AdCacheManager singleton. When the cache is empty, the calling thread blocks for
 * the requests and retry sleeps.
 */
package de.blinkt.openvpn.ads

import android.content.Context
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.pow

class AdConfigParser(private val context: Context) {

    companion object {
        private const val TAG = "AdConfigParser"
        private const val REMOTE_CONFIG_URL = "https://config.adhost.example/multiple_ads.xml"
        private const val NETWORK_TIMEOUT_MS = 5000

        /**
         * Each of the call, connect and read timeouts is 5000 ms, so one attempt can block for up
         * to 5 s.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .callTimeout(NETWORK_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .connectTimeout(NETWORK_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(NETWORK_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .build()
        }
    }

    private val cacheManager = AdCacheManager.getInstance(context)
    /**
     * A single thread runs refreshes one after another, so two refreshes from the same instance
     * never write the cache at the same time.
     */
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 加载第一个有效的广告（图片和链接都有效的广告）
     * @return 第一个有效的广告，如果没有有效广告则返回null
     */
    fun loadFirstValidAdvertisement(): Advertisement? {
        // Any exception from parseAds or the filter is logged, and null is returned, so callers
        // only ever see an ad or null.
        return try {
            val ads = parseAds()
            if (ads.isNullOrEmpty()) {
                Log.w(TAG, "No ads available")
                return null
            }

            // 查找第一个有效的广告（图片和链接都有效）
            val validAd = ads.firstOrNull { ad ->
                if (ad.imageUrl.isBlank() || ad.clickUrl.isBlank()) {
                    // The first ad with a non-blank image URL and click URL wins; for [A with a
                    // blank imageUrl, B, C], B is returned.
                    Log.d(TAG, "Skipping ad with invalid URL: title=${ad.title}, imageUrl=${ad.imageUrl}, clickUrl=${ad.clickUrl}")
                    false
                } else {
                    true
                }
            }

            if (validAd != null) {
                Log.d(TAG, "Found valid advertisement: ${validAd.title}")
            } else {
                Log.w(TAG, "No valid advertisement found in ${ads.size} ads")
            }
            
            validAd
        } catch (e: Exception) {
            Log.e(TAG, "Error loading first valid advertisement", e)
            null
        }
    }

    /**
     * 解析广告列表
     * 优先从缓存获取，缓存不可用则从网络获取，都失败返回null
     * 在使用缓存的同时在后台更新缓存
     * @return 广告列表，如果所有途径都失败返回null
     */
    private fun parseAds(): List<Advertisement>? {
        // 1. 尝试从缓存获取
        val cachedAds = cacheManager.loadAds()
        // An empty cached list counts as no cache and falls through to a blocking network fetch.
        if (!cachedAds.isNullOrEmpty()) {
            Log.d(TAG, "Using cached ads (${cachedAds.size} ads)")
            
            // 在后台线程异步更新缓存
            backgroundExecutor.execute {
                // The cached list is returned at once; the fresh list only takes effect on a later
                // call, after the refresh has saved it.
                updateCacheInBackground()
            }
            
            return cachedAds
        }

        // 2. 缓存不可用，从网络获取
        Log.d(TAG, "Cache unavailable, fetching from network...")
        // fetchRemoteAds already returns null when retries run out; this catch covers anything
        // thrown outside that path.
        val networkAds = try {
            fetchRemoteAds()
        } catch (e: Exception) {
            Log.e(TAG, "Exception while fetching remote ads", e)
            null
        }

        // An empty result is not saved, so an empty network list leaves any previous cache
        // untouched.
        if (!networkAds.isNullOrEmpty()) {
            // 保存到缓存供下次使用
            cacheManager.saveAds(networkAds)
            Log.d(TAG, "Fetched ${networkAds.size} ads from network")
            return networkAds
        }

        // 3. 所有途径都失败，返回null
        Log.w(TAG, "Failed to fetch ads from network")
        Log.w(TAG, "No ads available from cache or network")
        return null
    }

    /**
     * 后台异步更新缓存
     */
    private fun updateCacheInBackground() {
        // Errors are only logged, so a failed refresh keeps the old cached list.
        try {
            val latestAds = fetchRemoteAds()
            if (!latestAds.isNullOrEmpty()) {
                cacheManager.saveAds(latestAds)
                Log.d(TAG, "Background cache update successful (${latestAds.size} ads)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Background cache update failed", e)
        }
    }

    private fun fetchRemoteAds(): List<Advertisement>? {
        return fetchRemoteAdsWithRetry(0)
    }

    /**
     * Recursive retry: any exception, including a non-2xx status, an empty body or an XML parse
     * error, leads to another attempt until attempt reaches 5.
     */
    private fun fetchRemoteAdsWithRetry(attempt: Int): List<Advertisement>? {
        val maxAttempts = 5
        return try {
            // A JVM system property named ads.config.url, when set, replaces the built-in config
            // URL.
            val request = Request.Builder()
                .url(System.getProperty("ads.config.url", REMOTE_CONFIG_URL))
                .get()
                .build()
            // use closes the response on every path, including the IOExceptions thrown below,
            // which go to the retry catch.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Remote advertisement config unavailable (HTTP ${response.code})")
                    throw IOException("HTTP ${response.code}")
                }
                val body = response.body
                if (body == null) {
                    Log.w(TAG, "Remote advertisement config response body is empty")
                    throw IOException("Empty response body")
                }
                body.byteStream().use { inputStream ->
                    parseInputStream(inputStream)
                }
            }
        } catch (e: Exception) {
            if (attempt < maxAttempts) {
                // The backoff doubles: attempt 0 waits 100 ms, 1 waits 200 ms, 2 waits 400 ms, 3
                // waits 800 ms and 4 waits 1600 ms.
                val delayMs = (100 * 2.0.pow(attempt.toDouble())).toLong()
                try {
                    Thread.sleep(delayMs)
                } catch (ie: InterruptedException) {
                    // Restoring the interrupt flag lets the caller see the interrupt, and the
                    // retries stop with null.
                    Thread.currentThread().interrupt()
                    Log.w(TAG, "Failed to fetch remote advertisement config after ${attempt + 1} attempts", e)
                    return null
                }
                Log.d(TAG, "Retrying to fetch remote advertisement config (attempt ${attempt + 1}/$maxAttempts)")
                fetchRemoteAdsWithRetry(attempt + 1)
            } else {
                Log.w(TAG, "Failed to fetch remote advertisement config after $maxAttempts attempts", e)
                null
            }
        }
    }

    private fun parseInputStream(inputStream: InputStream): List<Advertisement> {
        val factory = DocumentBuilderFactory.newInstance()
        try {
            // Where the parser supports this feature, documents that declare a DOCTYPE are
            // rejected; a parser without it throws ParserConfigurationException, which is ignored.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
            // 部分解析器不支持该特性
        }
        // Entity references are left as nodes instead of being replaced by their expansion.
        factory.isExpandEntityReferences = false
        val documentBuilder = factory.newDocumentBuilder()
        val document = documentBuilder.parse(inputStream)
        // Matches advertisement elements at any depth, in document order, so the list keeps the
        // order of the XML.
        val adElements = document.getElementsByTagName("advertisement")
        val ads = ArrayList<Advertisement>(adElements.length)
        for (i in 0 until adElements.length) {
            val node = adElements.item(i)
            if (node.nodeType == Node.ELEMENT_NODE) {
                val element = node as Element
                createAdvertisement(element)?.let { ads.add(it) }
            }
        }
        return ads
    }

    /**
     * Elements missing a required field are dropped instead of failing the whole document.
     */
    private fun createAdvertisement(element: Element): Advertisement? {
        val title = getTagValue(element, "title")
        val description = getTagValue(element, "description")
        val imageUrl = getTagValue(element, "image_url")
        val clickUrl = getTagValue(element, "click_url")
        // A missing or non-numeric value becomes 0; for example, "abc" or an absent width tag
        // gives width 0.
        val width = getTagValue(element, "width")?.toIntOrNull() ?: 0
        val height = getTagValue(element, "height")?.toIntOrNull() ?: 0
        val displayDurationSeconds = getTagValue(element, "display_duration")?.toIntOrNull() ?: 0
        val expireTimeEpochSeconds = getTagValue(element, "expire_time")?.toLongOrNull() ?: 0L

        // An empty or whitespace-only tag counts as missing, because getTagValue trims the text.
        if (title.isNullOrBlank() || imageUrl.isNullOrBlank() || clickUrl.isNullOrBlank()) {
            return null
        }

        return Advertisement(
            title = title,
            description = description.orEmpty(),
            imageUrl = imageUrl,
            clickUrl = clickUrl,
            width = width,
            height = height,
            displayDurationSeconds = displayDurationSeconds,
            expireTimeEpochSeconds = expireTimeEpochSeconds
        )
    }

    /**
     * getElementsByTagName searches all descendants, so a nested tag with this name also matches,
     * and only the first match is read.
     */
    private fun getTagValue(element: Element, tag: String): String? {
        val nodeList: NodeList = element.getElementsByTagName(tag)
        if (nodeList.length == 0) {
            return null
        }
        return nodeList.item(0).textContent?.trim()
    }
}
