/*
 * Writes tagged log messages to two rotating files through java.util.logging and reads them back
 * as one string. The object observes the process lifecycle: its create callback builds a
 * single-thread executor and its destroy callback shuts it down. logToFile queues each record on
 * that executor, so records sent before creation or after shutdown are dropped.
 * initializeFileLogger attaches the file handler that actually writes the records to disk.
 */
package com.adobe.creativesdk.foundation.internal.utils.logging

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.FileHandler
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import okio.buffer
import okio.source

object AdobeLoggerUtil : DefaultLifecycleObserver {
    private const val LOG_FILE_COUNT = 2
    private var fileHandler: FileHandler? = null
    private var fileWriterExecutor: ExecutorService? = null
    private var fileLogger = Logger.getLogger(AdobeLoggerUtil::class.java.name)
    private val lifecycleOwner = ProcessLifecycleOwner.get()

    /**
     * Lifecycle observers must be added on the main thread, so other threads post the registration
     * to the main looper; an observer added late is still caught up to the current state and
     * receives onCreate.
     */
    init {
        if (isMainThread()) {
            lifecycleOwner.lifecycle.addObserver(this)
        } else {
            HandlerCompat.postDelayed(
                Handler(Looper.getMainLooper()),
                { lifecycleOwner.lifecycle.addObserver(this) },
                null,
                0
            )
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Executor for file writing operations
        fileWriterExecutor = Executors.newSingleThreadExecutor()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            fileWriterExecutor?.shutdown()
        } catch (e: Exception) {
            // Shutdown failures are ignored
        }
    }

    @Throws(IOException::class)
    fun initializeFileLogger(logFilePath: String, logFileSizeLimit: Int) {
        // With a count of 2 and no %g in the pattern, FileHandler writes logFilePath.0 and
        // logFilePath.1, rotating when a file reaches logFileSizeLimit bytes, and appends to files
        // that already exist.
        fileHandler = FileHandler(
            logFilePath,
            logFileSizeLimit,
            LOG_FILE_COUNT,
            true
        )
        fileHandler?.formatter = SimpleFormatter()
        fileLogger.addHandler(fileHandler)
        fileLogger.useParentHandlers = false // Prevent logs from being printed to system console
    }

    fun logToFile(level: Level, tag: String?, message: String?, throwable: Throwable?) {
        val logRunnable = Runnable {
            val notationLevel = when (level) {
                Level.INFO -> java.util.logging.Level.INFO
                Level.DEBUG -> java.util.logging.Level.INFO
                Level.WARN -> java.util.logging.Level.WARNING
                Level.ERROR -> java.util.logging.Level.SEVERE
            }
            val record = LogRecord(
                notationLevel,
                "${tag ?: ""}:${message ?: ""}"
            )
            if (throwable != null) {
                record.thrown = throwable
            }
            // A non-null source class stops the record from inferring its caller, so the formatted
            // line names no class or method.
            record.sourceClassName = ""
            fileLogger.log(record)
        }

        // Execute logging in a background thread if executor is active
        fileWriterExecutor?.takeIf { !it.isShutdown }?.execute(logRunnable)
    }

    @Throws(IOException::class)
    fun readLogFiles(logFilePath: String): String {
        // Generation .0 is the file being written and .1 the older rotated one, so reading .1
        // first keeps the text in time order; a missing file adds nothing.
        val oldLogsPath = "$logFilePath.0"
        val newLogsPath = "$logFilePath.1"
        return readFile(newLogsPath) + readFile(oldLogsPath)
    }

    @Throws(IOException::class)
    private fun readFile(filePath: String): String {
        val file = File(filePath)
        if (!file.exists()) return ""
        return file.source().buffer().use { it.readUtf8() }
    }

    fun isLoggableContentType(contentType: String): Boolean {
        // Case-sensitive prefix test on the MIME type: "text/plain" and "application/json" pass,
        // "image/png" does not.
        return contentType.startsWith("application") || contentType.startsWith("text")
    }

    private fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()
}
