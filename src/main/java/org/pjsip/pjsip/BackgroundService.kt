/*
 * Runs queued jobs on one dedicated worker thread while holding a partial wake lock, for services
 * that should keep working with the screen off. onCreate acquires the lock, starts the thread and
 * binds a Handler to its looper. post and postDelayed hand Runnables to that Handler, and
 * onDestroy stops the thread and releases the lock. A job posted before onCreate hits the
 * uninitialized handler; that error is caught and logged.
 */
package org.pjsip.pjsip

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import android.util.Log

open class BackgroundService: Service() {
    private val logTag = SipConstants.tagPrefix() + BackgroundService::class.java.simpleName
    private lateinit var handler: Handler
    private lateinit var workerThread : HandlerThread
    private lateinit var wakeLock : PowerManager.WakeLock

    /**
     * Posting is skipped once the looper's thread has finished, such as after onDestroy.
     */
    protected fun postDelayed(job:Runnable, delay: Long) {
        try {
            if (handler.looper.thread.isAlive) {
                handler.postDelayed(job, delay)
            }
        } catch (e: Exception) {
            Log.e(logTag, "enqueueDelayedJob Error: ${e.printStackTrace()}")
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackgroundService::class.java.simpleName)
        wakeLock.acquire()
        // The constructor argument sets the thread's process-level priority, while the next line
        // sets the Java thread priority.
        workerThread = HandlerThread(BackgroundService::class.java.simpleName, Process.THREAD_PRIORITY_FOREGROUND)
        workerThread.priority = Thread.MAX_PRIORITY
        workerThread.start()
        handler = Handler(workerThread.looper)
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely exists only from API 18 on; it lets messages already due run before stopping,
        // while quit drops every pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            workerThread.quitSafely()
        } else {
            workerThread.quit()
        }
        wakeLock.release()
    }

    protected fun post(job: Runnable) {
        try {
            if (handler.looper.thread.isAlive) {
                handler.post(job)
            }
        } catch (e: Exception) {
            Log.e(logTag, "enqueueJob Error: ${e.printStackTrace()}")
        }
    }
}
