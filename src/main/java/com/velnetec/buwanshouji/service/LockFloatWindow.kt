/*
 * Builds and drives the full-screen lock overlay. overlayParams picks the overlay window type for
 * the platform. LockFloatWindow adds or removes its inflated layout, guarded by isShowing. It
 * writes the countdown and the stored word, opens the two force-unlock screens, and owns a single
 * looping MediaPlayer for white noise. The white noise choice lives in SPUtils, so it survives
 * restarts.
 */
package com.velnetec.buwanshouji.service

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.view.PayForceUnlockActivity
import com.velnetec.buwanshouji.mvvm.view.PwdForceUnlockActivity

/** Layout params of an overlay window above other apps. */
fun overlayParams(width: Int, height: Int, flags: Int): WindowManager.LayoutParams {
    @Suppress("DEPRECATION")
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else WindowManager.LayoutParams.TYPE_PHONE
    // FLAG_LAYOUT_IN_SCREEN is always added so the window is laid out against the whole screen.
    // TRANSLUCENT keeps transparent parts of the layout see-through.
    return WindowManager.LayoutParams(width, height, type, flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT)
}

/** The window that covers the screen during a lock: time left, word, deny and notify cards, force unlock. */
class LockFloatWindow(val service: CheckService) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val containerLayout: View = LayoutInflater.from(service).inflate(R.layout.float_lock_window, null)
    var isShowing = false
    /**
     * The setter is private: only startWhiteNoise and stopAllWhitePlaying change the player, so at
     * most one exists.
     */
    var player: MediaPlayer? = null
        private set

    /** The chosen white noise, -1 for none. */
    var whiteNoiseIndex: Int
        get() = SPUtils.getInstance().getInt("whiteNoiseIndex", -1)
        set(value) = SPUtils.getInstance().put("whiteNoiseIndex", value)

    init {
        containerLayout.findViewById<View>(R.id.btn_lock_pwd_unlock).setOnClickListener { open(PwdForceUnlockActivity::class.java) }
        containerLayout.findViewById<View>(R.id.btn_lock_pay_unlock).setOnClickListener { open(PayForceUnlockActivity::class.java) }
        refreshWordAndDestiny()
    }

    private fun open(activity: Class<*>) {
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        service.startActivity(Intent(service, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun showLockWindow() {
        if (!isShowing) {
            // With flags 0 the window stays focusable and touchable, so it takes input over the
            // whole screen.
            windowManager.addView(containerLayout, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0))
            isShowing = true
        }
    }

    fun hideLockWindow() {
        if (isShowing) {
            windowManager.removeView(containerLayout)
            isShowing = false
        }
    }

    fun showTimeLeft(millis: Long) {
        // Negative remainders show as zero. Example: 3,725,000 ms is 3725 s, which shows as
        // 01:02:05.
        val s = millis.coerceAtLeast(0) / 1000
        containerLayout.findViewById<TextView>(R.id.tv_lock_time_left).text =
            String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    fun refreshWordAndDestiny() {
        containerLayout.findViewById<TextView>(R.id.tv_lock_word).text = SPUtils.getInstance().getString("qwdfdsfdfdfdf", "")
        containerLayout.findViewById<TextView>(R.id.tv_lock_author).text = SPUtils.getInstance().getString("hgffdjfjghfghf", "")
    }

    /** Plays the white noise [index] in a loop (one placeholder sound serves every index). */
    fun startWhiteNoise(index: Int) {
        // The previous player is always released first, so a new index, or a negative one, never
        // leaves two sounds playing.
        stopAllWhitePlaying()
        if (index < 0) return
        // MediaPlayer.create returns null on failure; player then stays null and nothing plays.
        player = MediaPlayer.create(service, R.raw.white_noise)?.apply {
            isLooping = true
            start()
        }
    }

    fun stopAllWhitePlaying() {
        // Does nothing when no player exists. release frees the player's native resources.
        player?.release()
        player = null
    }
}
