/*
 * Unwraps typed API replies through one shared pipeline. A service proxy taken from NetMgr
 * supplies an Observable of ApiResult, getData applies schedulerTransformer to it, and the
 * unwrapped data reaches a LoadingObserver. Each service property fetches its proxy from NetMgr
 * again on every read, keyed by a module name, while CookieApi is fetched for a given URL.
 */
package app.net

import app.account.NetMgr
import app.core.model.ApiResult
import app.net.api.CookieApi
import app.net.api.LineApi
import app.net.api.SystemApi
import app.net.api.UserApi
import app.net.observer.LoadingObserver
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object ApiServices {

    /**
     * Subscribing hands all outcomes to impl, including the ApiException thrown inside the map
     * step, which RxJava delivers through onError rather than throwing here.
     */
    fun <T> Observable<ApiResult<T>>.getData(impl: LoadingObserver<T>) {
        compose(schedulerTransformer()).subscribe(impl)
    }

    /**
     * Plain-function form of getData for callers that do not import the extension.
     */
    fun <T> requestData(observable: Observable<ApiResult<T>>, observer: LoadingObserver<T>) = observable.getData(observer)

    /**
     * Requests run on the io thread and answer on the main thread; a non-zero code becomes an
     * ApiException. A reply without data (Void) gives a Void instance, since RxJava 2 refuses null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> schedulerTransformer(): ObservableTransformer<ApiResult<T>, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io())
            .map { result ->
                if (result.code != 0) throw ApiException(result.code, result.message ?: "")
                result.data ?: Void::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * 具体api的实现类，分模块
     */
    val accountService: UserApi
        get() = NetMgr.getInstance().get(UserApi::class.java, "account")

    /**
     * This is a getter, not a stored value: each access asks NetMgr again with the interface class
     * and a module key, as accountService does with account.
     */
    val serverService: LineApi
        get() = NetMgr.getInstance().get(LineApi::class.java, "server")

    val systemService: SystemApi
        get() = NetMgr.getInstance().get(SystemApi::class.java, "system")

    /**
     * Unlike the module properties, this builds the service for an explicit URL instead of a
     * module key.
     */
    fun getUrlService(url: String): CookieApi {
        return NetMgr.getInstance().getByUrl(CookieApi::class.java, url)
    }
}
