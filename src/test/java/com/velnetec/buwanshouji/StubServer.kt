package com.velnetec.buwanshouji

import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.LoginResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random

/** The backend stand-in (stubs/server.py) for the tests, started once on 127.0.0.1:18080. */
object StubServer {
    private const val PORT = 18080

    @Synchronized
    fun start() {
        if (answers()) return
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "$PORT")
            .redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "stub-server.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10_000
        while (!answers()) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stub server did not start" }
            Thread.sleep(100)
        }
    }

    private fun answers() = try {
        Socket("127.0.0.1", PORT).close()
        true
    } catch (e: Exception) {
        false
    }

    fun get(path: String): String = call(path, null)

    fun post(path: String, form: Map<String, String>): String =
        call(path, form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" })

    private fun call(path: String, body: String?): String {
        val connection = URL("http://127.0.0.1:$PORT$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** The code the server last issued for phone. */
    fun lastCode(phone: String): String =
        Gson().fromJson(get("/test/last_code?phone=$phone"), JsonObject::class.java)["data"].asString

    /** Logs a fresh user in through the API and stores it as LoginActivity.saveLoginAndNavigate does. */
    fun login(): LoginResponse {
        val phone = "1%010d".format(Random.nextLong(10_000_000_000L))
        post("/user/getVerifyCode", mapOf("type" to "0", "phone" to phone))
        val text = post("/user/verifyCode", mapOf("phone" to phone, "code" to lastCode(phone)))
        val user = Gson().fromJson<ApiResponse<LoginResponse>>(
            text, object : TypeToken<ApiResponse<LoginResponse>>() {}.type
        ).data!!
        SPUtils.getInstance().apply {
            put("jlkjlijidsajlkjds", user.userId)
            put("gjhggkgggkjkjhkj", user.username)
            put("jmhkjhkvmvgbdhtfj", user.token)
            put("jmhkjhktygjhjkhj", user.vipState)
            put("jmhhjhjhjkhjkhjkhjkhjkhj", user.vipEndTime)
            put("jsjskskdkdjeud", user.avatar)
            put("jkjkljkljkljkjk2jkl2jklj2", user.unlockPwd)
        }
        return user
    }
}
