package com.velnetec.buwanshouji.utils

import java.util.UUID

/** A fresh id that links a tomato or schedule to its white apps. */
fun getRandomIndexId(): String = UUID.randomUUID().toString()
