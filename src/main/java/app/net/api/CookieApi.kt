/*
 * Fetches cookie.txt with a GET and returns the raw, unparsed response body.
 */
package app.net.api

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET

interface CookieApi {
    @GET("cookie.txt")
    fun getUrl(): Observable<ResponseBody>

}
