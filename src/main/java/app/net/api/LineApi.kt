/*
 * Declares two body-less POST endpoints, each decoded into an ApiResult wrapping a LineCountryBean
 * list.
 */
package app.net.api

import app.core.model.ApiResult
import com.obneria.tomvpn.bean.LineCountryBean
import io.reactivex.Observable
import retrofit2.http.POST

interface LineApi {
    @POST("get_all_srv_lines")
    fun getAllServerLines(): Observable<ApiResult<List<LineCountryBean>>>

    @POST("get_all")
    fun getAllLines(): Observable<ApiResult<List<LineCountryBean>>>
}
