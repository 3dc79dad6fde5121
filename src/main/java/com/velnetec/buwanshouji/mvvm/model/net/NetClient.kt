package com.velnetec.buwanshouji.mvvm.model.net

import com.velnetec.buwanshouji.mvvm.model.net.api.Api

/** Another name for ApiClient's Api. */
object NetClient {
    val api: Api get() = ApiClient.instance.getApi()
}
