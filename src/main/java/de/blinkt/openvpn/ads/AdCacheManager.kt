/*
 * Keeps the ad list and ad images in app-private storage so they can be reused when the config
 * fetch fails or is skipped. The list is stored as one JSON string in a SharedPreferences file,
 * together with the time it was saved. Images are stored as PNG files in a subfolder of the app
 * cache directory, named from their URL. One instance is shared through getInstance, so all
 * callers read and write the same preferences file and image folder.
 */
package de.blinkt.openvpn.ads

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 广告缓存管理器
 * 负责广告配置和图片的缓存管理
 */
class AdCacheManager private constructor(private val context: Context) {

    /**
     * The two keys are written together by saveAds and wiped together by clearCache, so the saved
     * time acts as the marker that a list exists.
     */
    companion object {
        private const val PREF_NAME = "ad_cache"
        private const val KEY_CACHED_ADS = "cached_ads"
        private const val KEY_CACHE_TIME = "cache_time"
        
        @Volatile
        private var instance: AdCacheManager? = null

        /**
         * Only the application context is kept, so an Activity passed in is not held for the life
         * of the singleton.
         */
        fun getInstance(context: Context): AdCacheManager {
            return instance ?: synchronized(this) {
                instance ?: AdCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Lazy, so the folder is created on the first image call rather than at construction.
     */
    private val cacheDir: File by lazy {
        File(context.cacheDir, "ad_cache").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    /**
     * 保存广告列表到缓存
     */
    fun saveAds(ads: List<Advertisement>) {
        try {
            val jsonArray = JSONArray()
            ads.forEach { ad ->
                val jsonObject = JSONObject().apply {
                    put("title", ad.title)
                    put("description", ad.description)
                    put("imageUrl", ad.imageUrl)
                    put("clickUrl", ad.clickUrl)
                    put("width", ad.width)
                    put("height", ad.height)
                    put("displayDurationSeconds", ad.displayDurationSeconds)
                    put("expireTimeEpochSeconds", ad.expireTimeEpochSeconds)
                }
                jsonArray.put(jsonObject)
            }
            
            // apply() writes to disk asynchronously; the in-memory values are visible to a
            // following loadAds right away.
            prefs.edit().apply {
                putString(KEY_CACHED_ADS, jsonArray.toString())
                // Saving an empty list still sets this time, so loadAds then returns an empty list
                // rather than null.
                putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                apply()
            }
            
            Log.d("AdCacheManager", "Saved ${ads.size} advertisements to cache")
        } catch (e: Exception) {
            Log.e("AdCacheManager", "Failed to save ads to cache", e)
        }
    }

    /**
     * 从缓存加载广告列表
     */
    fun loadAds(): List<Advertisement>? {
        try {
            // A time of 0 means saveAds has never run since the last clearCache, so null is
            // returned without parsing.
            val cacheTime = prefs.getLong(KEY_CACHE_TIME, 0)
            if (cacheTime == 0L) {
                Log.d("AdCacheManager", "No cached ads found")
                return null
            }

            val jsonString = prefs.getString(KEY_CACHED_ADS, null) ?: return null
            val jsonArray = JSONArray(jsonString)
            val ads = mutableListOf<Advertisement>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // getString throws if title, imageUrl or clickUrl is missing, and the catch then
                // discards the whole list; the optional fields fall back to empty or 0.
                val ad = Advertisement(
                    title = jsonObject.getString("title"),
                    description = jsonObject.optString("description", ""),
                    imageUrl = jsonObject.getString("imageUrl"),
                    clickUrl = jsonObject.getString("clickUrl"),
                    width = jsonObject.optInt("width", 0),
                    height = jsonObject.optInt("height", 0),
                    displayDurationSeconds = jsonObject.optInt("displayDurationSeconds", 0),
                    expireTimeEpochSeconds = jsonObject.optLong("expireTimeEpochSeconds", 0L)
                )
                ads.add(ad)
            }
            
            // Used only for the log; for example, a list saved 150000 ms ago logs an age of 2
            // minutes, and nothing here rejects old entries.
            val cacheAgeMinutes = (System.currentTimeMillis() - cacheTime) / 1000 / 60
            Log.d("AdCacheManager", "Loaded ${ads.size} advertisements from cache (age: $cacheAgeMinutes minutes)")
            return ads
        } catch (e: Exception) {
            Log.e("AdCacheManager", "Failed to load ads from cache", e)
            return null
        }
    }

    /**
     * 保存广告图片到缓存
     */
    fun saveImage(imageUrl: String, bitmap: Bitmap) {
        try {
            val fileName = getImageFileName(imageUrl)
            val imageFile = File(cacheDir, fileName)
            
            // use closes the stream even when compress throws, and the catch then logs the
            // failure.
            FileOutputStream(imageFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            }
            
            Log.d("AdCacheManager", "Saved image to cache: $fileName")
        } catch (e: Exception) {
            Log.e("AdCacheManager", "Failed to save image to cache", e)
        }
    }

    /**
     * 从缓存加载广告图片
     * @return Bitmap对象，未找到返回null
     */
    fun loadImage(imageUrl: String): Bitmap? {
        try {
            val fileName = getImageFileName(imageUrl)
            val imageFile = File(cacheDir, fileName)
            
            if (!imageFile.exists()) {
                return null
            }
            
            // The return inside use still closes the stream; decodeStream yields null for bytes it
            // cannot decode.
            FileInputStream(imageFile).use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                Log.d("AdCacheManager", "Loaded image from cache: $fileName")
                return bitmap
            }
        } catch (e: Exception) {
            Log.e("AdCacheManager", "Failed to load image from cache", e)
            return null
        }
    }

    /**
     * 检查图片是否已缓存
     */
    fun hasImage(imageUrl: String): Boolean {
        // Checks only that the file exists, so a file that loadImage cannot decode still counts as
        // cached.
        val fileName = getImageFileName(imageUrl)
        val imageFile = File(cacheDir, fileName)
        return imageFile.exists()
    }

    /**
     * 清理缓存
     */
    fun clearCache() {
        try {
            prefs.edit().clear().apply()
            // listFiles returns null when the folder cannot be listed, and then no file is
            // deleted.
            cacheDir.listFiles()?.forEach { it.delete() }
            Log.d("AdCacheManager", "Cleared all ad cache")
        } catch (e: Exception) {
            Log.e("AdCacheManager", "Failed to clear cache", e)
        }
    }

    /**
     * The same URL always maps to the same name, which is how saveImage, loadImage and hasImage
     * find one file; the hash can be negative, giving a name such as "img_-42.png".
     */
    private fun getImageFileName(imageUrl: String): String {
        // 使用URL的hashCode作为文件名
        return "img_${imageUrl.hashCode()}.png"
    }
}
