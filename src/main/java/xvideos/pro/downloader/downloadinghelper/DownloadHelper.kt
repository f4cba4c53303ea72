/*
 * Gives subclasses a Retrofit ApiInterface aimed at the download service, backed by an OkHttp
 * client that logs full request and response bodies and waits up to three minutes each to connect,
 * read and write.
 */
package xvideos.pro.downloader.downloadinghelper

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import xvideos.pro.downloader.interfaces.ApiInterface

open class DownloadHelper  {

    /**
     * Each access builds a fresh Retrofit and OkHttpClient, and the system property is read again
     * every time, so changing it affects later requests.
     */
    protected val interFaceBuilder : ApiInterface
        get() {
            val builder = Retrofit
                .Builder()
            // Relative paths such as "dd.php?videourl=..." resolve against this base, which needs
            // its trailing slash. The system property "downloader.api.url" points it at another server.
            builder.baseUrl(System.getProperty("downloader.api.url", "https://www.online-downloader.com/DL/")!!)
            builder.client(httpClient)
            // Gson is registered, though the helpers request a raw ResponseBody and parse it
            // themselves.
            builder.addConverterFactory(GsonConverterFactory.create())
            val retrofit: Retrofit = builder.build()
            return retrofit.create(ApiInterface::class.java)
        }
    private val httpClient: OkHttpClient
        get() {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            val okhttpClient =
                OkHttpClient.Builder()
            okhttpClient.addInterceptor(interceptor)
            okhttpClient.connectTimeout(3, TimeUnit.MINUTES)
            okhttpClient.readTimeout(3, TimeUnit.MINUTES)
            okhttpClient.writeTimeout(3, TimeUnit.MINUTES)
            return okhttpClient.build()
        }
}
