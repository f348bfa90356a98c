/*
 * Declares two body-less POST endpoints, index and updateInfo, each decoded into an ApiResult of
 * its own bean type.
 */
package app.net.api

import app.core.model.ApiResult
import com.obneria.tomvpn.bean.InitBean
import com.obneria.tomvpn.bean.UpdateInfoBeanBean
import io.reactivex.Observable
import retrofit2.http.POST

interface SystemApi {
    @POST("index")
    fun getInitConfig(): Observable<ApiResult<InitBean>>

    @POST("updateInfo")
    fun checkUpdate(): Observable<ApiResult<UpdateInfoBeanBean>>

}
