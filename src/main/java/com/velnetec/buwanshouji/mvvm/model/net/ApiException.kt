package com.velnetec.buwanshouji.mvvm.model.net

/** A refusal by the server: its code (not 200) and message. */
class ApiException(val code: Int, val msg: String) : Exception(msg)
