/*
 * Shows a lock-screen capable control panel that starts, pauses, resumes and stops recording
 * through RecordAudioForegroundService, in one of two layouts chosen by the stealth preference
 * before the theme is set. UI state is driven only by the RecordingState flows: onCreate collects
 * their combined pair and onResume reads their current values, and both paths go through
 * applyState. applyState refreshes the active layout, then moves the local timer between running,
 * paused and reset. The timer adds a base of already counted milliseconds to the current running
 * segment and redraws the label every 250 ms on the main looper.
 */
package com.ixririo.imaquickrecord.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.service.RecordAudioForegroundService
import com.ixririo.imaquickrecord.util.RecordingState

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 录音控制面板：请求必要权限，未授权前不启动前台录音服务
 */
class RecordingPanelActivity : AppCompatActivity() {

    companion object {
        fun intentClass(): Class<out AppCompatActivity> = RecordingPanelActivity::class.java
    }

    private var tvPanelStatus: TextView? = null
    private var tvElapsed: TextView? = null
    private var tvGestureHint: TextView? = null
    private var micHitArea: View? = null
    private var micCircle: View? = null
    private var viewPulseRing: View? = null
    private var ivMic: ImageView? = null
    /**
     * Holds the looping ring animator while it runs and is null otherwise; startPulse checks it so
     * that repeated state updates do not stack animators.
     */
    private var pulseAnimator: ObjectAnimator? = null

    // 兜底模式（深色隐藏大按钮）的控件引用，仅在 stealth 模式下赋值
    private var btnStealth: MaterialButton? = null
    private var tvStealthHint: TextView? = null
    private var tvStealthElapsed: TextView? = null

    /**
     * Bound to the main looper, so tickRunnable runs on the UI thread and may touch the labels
     * directly.
     */
    private val tickHandler = Handler(Looper.getMainLooper())
    private var timerRunning = false
    // Starts from the recording's own length, so a reopened panel does not count from 00:00.
    private var elapsedBaseMs = RecordingState.elapsedMs
    /**
     * elapsedRealtime timestamp at which the current running segment began; it is only meaningful
     * while timerRunning is true.
     */
    private var runningSinceElapsedRealtime = 0L

    /** 当前是否运行在"深色隐藏大按钮"模式 */
    private var stealth = false

    /**
     * Registered as a field initializer so that the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        // A permission granted before is not asked again, so it is missing from the results.
        val audioOk = results[Manifest.permission.RECORD_AUDIO]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        // Android 13 以下 POST_NOTIFICATIONS 不是运行时权限，直接视为就绪
        val notifyOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            results[Manifest.permission.POST_NOTIFICATIONS]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        // Both permissions must be available; a denied notification permission also ends in the
        // need_mic toast and no service start.
        if (audioOk && notifyOk) {
            RecordAudioForegroundService.start(this)
        } else {
            Toast.makeText(this, R.string.need_mic, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 兜底面板与常规面板主题不同，必须在 super.onCreate 之前切换
        stealth = ImaQuickRecordApp.instance.appPrefs.isStealthPanel
        // The stealth panel uses the base app theme, and the graphic panel uses the Panel variant.
        setTheme(if (stealth) R.style.Theme_ImaQuickRecord else R.style.Theme_ImaQuickRecord_Panel)
        super.onCreate(savedInstanceState)

        // From API 27 the activity-level methods are used; older releases fall back to the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display awake for as long as this panel is in the window, whatever the
        // recording state.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 根据兜底开关加载对应布局
        if (stealth) {
            setContentView(R.layout.activity_recording_stealth)
            bindStealth()
        } else {
            setContentView(R.layout.activity_recording_panel)
            bindGraphic()
        }
        // Both layouts must contain btnClose, because a missing view would make this call fail.
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { finish() }

        // combine emits a new pair whenever either flow changes, and the collector is cancelled
        // with lifecycleScope when the activity is destroyed.
        lifecycleScope.launch {
            combine(RecordingState.isRecording, RecordingState.isPaused) { a, b -> a to b }
                .collect { (recording, paused) -> applyState(recording, paused) }
        }
    }

    /** 绑定图形主面板，点击中央麦克风 + 计时器 */
    private fun bindGraphic() {
        tvPanelStatus = findViewById(R.id.tvPanelStatus)
        tvElapsed = findViewById(R.id.tvElapsed)
        tvGestureHint = findViewById(R.id.tvGestureHint)
        micHitArea = findViewById(R.id.micHitArea)
        micCircle = findViewById(R.id.micCircle)
        viewPulseRing = findViewById(R.id.viewPulseRing)
        ivMic = findViewById(R.id.ivMic)
        // The graphic layout must provide micHitArea, because the non-null assertion throws
        // otherwise.
        wirePrimaryControl(micHitArea!!)
    }

    /** 绑定深色隐藏大按钮面板，点击按钮 + 计时器 */
    private fun bindStealth() {
        btnStealth = findViewById(R.id.btnStealth)
        tvStealthHint = findViewById(R.id.tvStealthHint)
        tvStealthElapsed = findViewById(R.id.tvStealthElapsed)
        wirePrimaryControl(btnStealth!!)
    }

    /**
     * 给主操作区绑定"单击开始/暂停/继续、长按停止"通用手势
     * 未录音时长按只给触觉反馈，不触发任何结果
     */
    private fun wirePrimaryControl(target: View) {
        target.setOnClickListener { onPrimaryTap() }
        // Returning true consumes the long press, so the click listener does not also fire and
        // toggle pause.
        target.setOnLongClickListener {
            onPrimaryLongPress()
            true
        }
    }

    /**
     * When idle, a tap goes through the permission check before any start. When recording, it
     * toggles between pause and resume according to the current isPaused value.
     */
    private fun onPrimaryTap() {
        if (!RecordingState.isRecording.value) {
            ensurePermissionsAndStart()
        } else {
            if (RecordingState.isPaused.value) RecordAudioForegroundService.resume(this)
            else RecordAudioForegroundService.pause(this)
        }
    }

    private fun onPrimaryLongPress() {
        if (!RecordingState.isRecording.value) {
            // 未录音时长按无意义，仅给一点触觉反馈
            (micHitArea ?: btnStealth)?.performHapticFeedback(
                android.view.HapticFeedbackConstants.LONG_PRESS
            )
            return
        }
        // 二次确认后才真正停止录音，避免误操作导致录音意外中断
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_stop_title)
            .setMessage(R.string.confirm_stop_message)
            .setPositiveButton(R.string.confirm_stop_ok) { _, _ ->
                RecordAudioForegroundService.stop(this)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // 每次回到前台时用当前 StateFlow 值刷一次 UI
        applyState(RecordingState.isRecording.value, RecordingState.isPaused.value)
    }

    override fun onDestroy() {
        // Cancelling the animator and the pending tick callbacks keeps the main-looper handler
        // from running tickRunnable after destroy.
        stopPulse()
        stopTimer()
        super.onDestroy()
    }

    private fun ensurePermissionsAndStart() {
        // Collects only the permissions that are still missing, so the dialog never asks again for
        // ones already granted.
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.RECORD_AUDIO)
        }
        // Android 13+ 还需要通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isNotEmpty()) {
            // The outcome arrives in the permissionLauncher callback, which decides whether to
            // start the service.
            permissionLauncher.launch(needed.toTypedArray())
        } else {
            // Any exception thrown while starting the service becomes a tile_need_open_app toast
            // rather than a crash.
            try {
                RecordAudioForegroundService.start(this)
            } catch (e: Exception) {
                Toast.makeText(this, R.string.tile_need_open_app, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 根据当前录音状态同步 UI 文案、麦克风颜色、呼吸动效和计时器
     */
    private fun applyState(recording: Boolean, paused: Boolean) {
        if (stealth) applyStealthState(recording, paused)
        else applyGraphicState(recording, paused)
        // Runs after the branch so that the label shows the updated base even in paused or idle
        // states, where no tick is scheduled.
        updateElapsedLabel()
    }

    /** 刷新图形主面板的文案、颜色、动效和图标 */
    private fun applyGraphicState(recording: Boolean, paused: Boolean) {
        // The paused case must be tested before plain recording, because recording alone is also
        // true while paused.
        when {
            recording && paused -> {
                tvPanelStatus?.setText(R.string.panel_hint_paused)
                tvGestureHint?.setText(R.string.panel_gesture_paused)
                setMicColor(ContextCompat.getColor(this, R.color.panel_mic_paused))
                ivMic?.setImageResource(R.drawable.ic_play)
                stopPulse()
                pauseTimer()
            }

            recording -> {
                tvPanelStatus?.setText(R.string.panel_hint_recording)
                tvGestureHint?.setText(R.string.panel_gesture_recording)
                setMicColor(ContextCompat.getColor(this, R.color.panel_mic_rec))
                ivMic?.setImageResource(R.drawable.ic_pause)
                startPulse()
                resumeTimer()
            }

            else -> {
                tvPanelStatus?.setText(R.string.panel_hint_idle)
                tvGestureHint?.setText(R.string.panel_gesture_idle)
                setMicColor(ContextCompat.getColor(this, R.color.panel_mic_idle))
                ivMic?.setImageResource(R.drawable.ic_mic)
                stopPulse()
                // Going idle zeroes the count, so the next recording starts from 00:00 rather than
                // from the elapsedMs read at construction.
                resetTimer()
            }
        }
        // 不论哪种状态都统一校正 tint
        ivMic?.imageTintList = ContextCompat.getColorStateList(this, R.color.white)
    }

    /** 刷新深色隐藏面板的按钮文案和提示文字，计时器复用 updateElapsedLabel */
    private fun applyStealthState(recording: Boolean, paused: Boolean) {
        // Uses the same branch order as applyGraphicState, and the stealth layout has no mic
        // circle or pulse ring to update.
        when {
            recording && paused -> {
                btnStealth?.setText(R.string.stealth_paused)
                tvStealthHint?.setText(R.string.stealth_hint_paused)
                pauseTimer()
            }

            recording -> {
                btnStealth?.setText(R.string.stealth_recording)
                tvStealthHint?.setText(R.string.stealth_hint_recording)
                resumeTimer()
            }

            else -> {
                btnStealth?.setText(R.string.stealth_idle)
                tvStealthHint?.setText(R.string.stealth_hint_idle)
                resetTimer()
            }
        }
    }

    private fun setMicColor(color: Int) {
        val circle = micCircle ?: return
        // Builds a fresh oval drawable on every call and replaces the circle's background, instead
        // of tinting the existing one.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        circle.background = drawable
    }

    /**
     * 启动麦克风呼吸动效：外圈光环缩放 + 透明度渐变循环
     */
    private fun startPulse() {
        val ring = viewPulseRing ?: return
        if (pulseAnimator?.isRunning == true) return
        ring.visibility = View.VISIBLE
        // Each 900 ms cycle grows the ring from 0.85x to 1.15x while fading its alpha from 0.9 to
        // 0.15. RESTART then snaps it back to small and nearly opaque.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            ring,
            PropertyValuesHolder.ofFloat("scaleX", 0.85f, 1.15f),
            PropertyValuesHolder.ofFloat("scaleY", 0.85f, 1.15f),
            PropertyValuesHolder.ofFloat("alpha", 0.9f, 0.15f)
        ).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /** 终止呼吸动效并把光环复位到静止态 */
    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // Also cancels any ViewPropertyAnimator on the ring, so nothing overrides the reset values
        // set below.
        viewPulseRing?.animate()?.cancel()
        viewPulseRing?.apply {
            scaleX = 1f
            scaleY = 1f
            alpha = 1f
            // INVISIBLE rather than GONE keeps the ring's layout space, so the mic circle does not
            // shift when the pulse stops.
            visibility = View.INVISIBLE
        }
    }

    // —— 录音时长计时器 ——

    private fun resumeTimer() {
        // Without this guard, a second resume would move runningSinceElapsedRealtime forward and
        // drop the segment already running. For example, 3 s of recording would vanish from the
        // count.
        if (timerRunning) return
        runningSinceElapsedRealtime = SystemClock.elapsedRealtime()
        timerRunning = true
        tickHandler.removeCallbacks(tickRunnable)
        tickHandler.post(tickRunnable)
    }

    private fun pauseTimer() {
        if (!timerRunning) return
        // Folds the finished segment into the base. Example: base 5000, started at 10000, paused
        // at 13500 gives a base of 8500 ms.
        elapsedBaseMs += SystemClock.elapsedRealtime() - runningSinceElapsedRealtime
        timerRunning = false
        tickHandler.removeCallbacks(tickRunnable)
    }

    /**
     * Clears both the base and the segment start and writes 00:00 to both labels, because
     * updateElapsedLabel may not run again until the next state change.
     */
    private fun resetTimer() {
        timerRunning = false
        elapsedBaseMs = 0L
        runningSinceElapsedRealtime = 0L
        tickHandler.removeCallbacks(tickRunnable)
        tvElapsed?.text = "00:00"
        tvStealthElapsed?.text = "00:00"
    }

    /**
     * Unlike pauseTimer, this does not fold the running segment into elapsedBaseMs; it only halts
     * ticking when the activity goes away.
     */
    private fun stopTimer() {
        timerRunning = false
        tickHandler.removeCallbacks(tickRunnable)
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            updateElapsedLabel()
            // Reschedules itself only while timerRunning, so a pause or reset ends the loop after
            // at most one more tick. The 250 ms period keeps the seconds display at most a quarter
            // second behind.
            if (timerRunning) tickHandler.postDelayed(this, 250L)
        }
    }

    private fun updateElapsedLabel() {
        val elapsedMs = if (timerRunning) {
            elapsedBaseMs + (SystemClock.elapsedRealtime() - runningSinceElapsedRealtime)
        } else {
            elapsedBaseMs
        }
        // Integer division truncates. For example, 125900 ms gives 125 s, shown as "02:05", and
        // 6000 s shows as "100:00", since %02d only pads and never caps the minutes.
        val totalSec = (elapsedMs / 1000).toInt()
        val text = String.format("%02d:%02d", totalSec / 60, totalSec % 60)
        tvElapsed?.text = text
        tvStealthElapsed?.text = text
    }
}
