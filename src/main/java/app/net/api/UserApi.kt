/*
 * Declares Retrofit POST calls; those marked FormUrlEncoded send their Field arguments as form
 * pairs keyed by the annotation name, and the others send no fields.
 */
package app.net.api

import app.core.model.ApiResult
import com.obneria.tomvpn.bean.LoginBean
import com.obneria.tomvpn.bean.UserInfoBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 当前项目里「用户域」相关的 HTTP 接口定义（Retrofit）。
 */
interface UserApi {
    /**
     * Retrofit rejects a FormUrlEncoded method that has no Field parameter.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String, @Field("password") password: String): Observable<ApiResult<LoginBean>>

    /**
     * With a Void payload, callers can only check the ApiResult envelope, as with the three Void
     * calls below.
     */
    @POST("checkuseable")
    fun checkUsable(): Observable<ApiResult<Void>>

    /** 向邮箱发送验证码。 */
    @FormUrlEncoded
    @POST("getemailcode")
    fun sendEmailCode(@Field("email") email: String, @Field("code_type") codeType: String): Observable<ApiResult<Void>>

    @FormUrlEncoded
    @POST("forget")
    fun resetPassword(
        @Field("email") email: String,
        @Field("code") code: String,
        @Field("password") password: String
    ): Observable<ApiResult<Void>>

    @FormUrlEncoded
    @POST("register")
    fun register(@Field("email") email: String, @Field("code") code: String, @Field("password") password: String): Observable<ApiResult<Void>>


    /**
     * Sends no fields, and the result is parsed into UserInfoBean.
     */
    @POST("get_info")
    fun getUserInfo(): Observable<ApiResult<UserInfoBean>>


}
