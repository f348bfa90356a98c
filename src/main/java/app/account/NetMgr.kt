/*
 * Builds Retrofit service proxies over one shared OkHttp client. An interceptor checks UserSession
 * each time a request is sent, so logging in or out changes the header of later requests without
 * rebuilding anything. Retrofits are cached by their full base URL. get joins the API base, the
 * module and a slash, so module "account" over base B becomes B + "account/".
 */
package app.account

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Creates the Retrofit services. One OkHttp client is shared; once logged in, every request
 * carries the header `session`.
 */
class NetMgr private constructor() {

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(
                if (UserSession.isLoggedIn) {
                    request.newBuilder().header("session", UserSession.session).build()
                } else {
                    request
                }
            )
        }
        .build()

    /** One Retrofit per base URL. */
    private val retrofits = HashMap<String, Retrofit>()

    /** A service of [module] (`account`, `server`, `system`) under the API base URL. */
    fun <T> get(service: Class<T>, module: String): T = getByUrl(service, getBaseUrl() + module + "/")

    /** A service whose base URL is [url] itself. */
    fun <T> getByUrl(service: Class<T>, url: String): T = retrofit(url).create(service)

    /** The API base URL, as decoded from a mirror's config. */
    fun getBaseUrl(): String = AppSettings.config

    /**
     * The lock makes the lookup and the insert one step, so two threads asking for a new URL share
     * one Retrofit. Retrofit rejects a base URL whose path does not end in "/".
     */
    private fun retrofit(url: String): Retrofit = synchronized(retrofits) {
        retrofits.getOrPut(url) {
            Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    companion object {
        private val INSTANCE by lazy { NetMgr() }

        @JvmStatic
        fun getInstance(): NetMgr = INSTANCE
    }
}
