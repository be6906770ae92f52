/*
 * Runs the platform's on-device speech recognizer as a restartable listening loop that turns
 * spoken phrases into counter commands. start picks candidate recognition languages for a locale,
 * and begin makes a fresh recognizer for each session. Every callback first checks its session id
 * with VoiceSessionGate, which teardown invalidates. Errors either end the loop with a
 * VoiceFailure, drop a rejected language and retry, or restart after a delay. Phrases go through
 * CounterVoiceParser: a final result runs at once, a partial one runs once it has stayed unchanged
 * for 550 ms, and listening resumes after each command.
 */
package com.belrarel.maozhizhi.services

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import com.belrarel.maozhizhi.domain.CounterVoiceParser
import com.belrarel.maozhizhi.domain.LocalVoiceLanguage
import com.belrarel.maozhizhi.domain.VoiceCommand
import com.belrarel.maozhizhi.domain.VoiceFailure
import com.belrarel.maozhizhi.domain.VoiceSessionGate

import kotlin.collections.ArrayDeque

class CounterVoiceRecognizer(
    private val context: Context,
    private val onListening: (Boolean) -> Unit,
    private val onFailure: (VoiceFailure) -> Unit,
    private val onCommand: (VoiceCommand) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val gate = VoiceSessionGate()
    private var engine: SpeechRecognizer? = null
    private var enabled = false
    private var language = ""
    /**
     * The tag actually sent to the recognizer. It is null until chosen, and start resets it only
     * when the locale changes.
     */
    private var recognitionLanguage: String? = null
    /**
     * The remaining candidate tags for the locale. Tags the recognizer rejects are removed from
     * this list.
     */
    private var aliases = emptyList<String>()
    /**
     * This is a delayed run of a partial result's command, and pendingPhrase holds the partial
     * text it was scheduled for.
     */
    private var pending: Runnable? = null
    private var pendingPhrase: String? = null
    /**
     * Holds elapsedRealtime stamps of recent unclassified errors, oldest first.
     */
    private val failures = ArrayDeque<Long>()

    /**
     * A second call while running does nothing. A restart with the same locale keeps the chosen
     * language, so the support query is skipped.
     */
    fun start(locale: String) {
        if (enabled) return
        enabled = true
        if (language != locale) {
            recognitionLanguage = null
            aliases = LocalVoiceLanguage.candidates(locale)
        }
        language = locale
        failures.clear()
        // On-device recognition needs API 31, so older systems fail with SERVICE at once.
        if (Build.VERSION.SDK_INT < 31 ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        ) return fail(VoiceFailure.SERVICE)
        begin()
    }

    fun stop() {
        enabled = false
        teardown()
        // This also drops queued delayed begin calls posted by restart or execute.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Ends the current session but leaves enabled alone, so restart and execute can continue the
     * loop afterward.
     */
    private fun teardown() {
        gate.invalidate()
        pending?.let(handler::removeCallbacks)
        pending = null
        pendingPhrase = null
        engine?.destroy()
        engine = null
        onListening(false)
    }

    private fun fail(reason: VoiceFailure) {
        // Stopping first keeps later callbacks and queued restarts from running after the failure
        // is reported.
        stop()
        onFailure(reason)
    }

    private fun restart(afterMillis: Long = 250) {
        teardown()
        if (!enabled) return
        // The delayed begin checks enabled again, because stop may come first.
        handler.postDelayed({ if (enabled) begin() }, afterMillis)
    }

    private fun request(locale: String) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    private fun begin() {
        // The SDK check repeats here because createOnDeviceSpeechRecognizer needs API 31.
        if (!enabled || Build.VERSION.SDK_INT < 31) return
        val id = gate.begin()
        try {
            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            engine = recognizer
            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    if (gate.current(id)) onListening(true)
                }
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onError(error: Int) {
                    if (!gate.current(id)) return
                    when (error) {
                        SpeechRecognizer.ERROR_AUDIO -> fail(VoiceFailure.AUDIO)
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> fail(VoiceFailure.MICROPHONE)
                        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> {
                            // Drop the rejected language and retry with the next candidate
                            aliases = aliases.filterNot { it == recognitionLanguage }
                            // Example: candidates [a, b] with a in use and rejected leave [b]. b
                            // is then tried, and if b is rejected too the list is empty and the
                            // failure is LANGUAGE.
                            if (aliases.isEmpty()) fail(VoiceFailure.LANGUAGE)
                            else {
                                recognitionLanguage = aliases.first()
                                restart()
                            }
                        }
                        SpeechRecognizer.ERROR_NO_MATCH,
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                            // No match and speech timeout count as ordinary silence, so they clear
                            // the error window and listening restarts.
                            failures.clear()
                            restart(500)
                        }
                        else -> {
                            // Give up after five failures within five seconds
                            val now = SystemClock.elapsedRealtime()
                            // Example: errors at 0, 1, 2 and 3 s, then another at 7 s. The first
                            // two are older than 5 s and are dropped, leaving three stamps, so the
                            // loop restarts. Five errors within 5 s end it with SERVICE.
                            while (failures.isNotEmpty() && now - failures.first() > 5_000) failures.removeFirst()
                            failures.addLast(now)
                            if (failures.size >= 5) fail(VoiceFailure.SERVICE) else restart(750)
                        }
                    }
                }
                override fun onResults(results: Bundle?) = result(id, results, true)
                override fun onPartialResults(partialResults: Bundle?) = result(id, partialResults, false)
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            // The installed languages are queried only when no tag has been chosen yet and the API
            // is 33 or higher. Otherwise the chosen tag or the first candidate is used directly.
            if (recognitionLanguage == null && Build.VERSION.SDK_INT >= 33) {
                var handled = false
                recognizer.checkRecognitionSupport(
                    request(language),
                    context.mainExecutor,
                    object : RecognitionSupportCallback {
                        override fun onSupportResult(support: RecognitionSupport) {
                            // handled lets only the first of the two support callbacks act.
                            if (!gate.current(id) || handled) return
                            handled = true
                            val installed = LocalVoiceLanguage.installed(
                                language,
                                support.installedOnDeviceLanguages
                            )
                            if (installed == null) fail(VoiceFailure.LANGUAGE)
                            else {
                                recognitionLanguage = installed
                                // Candidates shrink to the installed tag, so if it is later
                                // rejected the list empties and the failure is LANGUAGE.
                                aliases = listOf(installed)
                                listen(recognizer, installed)
                            }
                        }

                        override fun onError(error: Int) {
                            if (!gate.current(id) || handled) return
                            handled = true
                            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                                fail(VoiceFailure.MICROPHONE)
                                return
                            }
                            // If the support query fails, the first candidate is tried, and an
                            // empty candidate list means LANGUAGE.
                            recognitionLanguage = aliases.firstOrNull()
                            recognitionLanguage?.let { listen(recognizer, it) }
                                ?: fail(VoiceFailure.LANGUAGE)
                        }
                    }
                )
            } else listen(recognizer, recognitionLanguage ?: aliases.first().also { recognitionLanguage = it })
        } catch (e: SecurityException) {
            // A SecurityException means MICROPHONE. Any other exception, including first() on an
            // empty candidate list, means SERVICE.
            fail(VoiceFailure.MICROPHONE)
        } catch (e: Exception) {
            fail(VoiceFailure.SERVICE)
        }
    }

    private fun listen(recognizer: SpeechRecognizer, locale: String) {
        try {
            // Exceptions map the same way as in begin.
            recognizer.startListening(request(locale))
        } catch (e: SecurityException) {
            fail(VoiceFailure.MICROPHONE)
        } catch (e: Exception) {
            fail(VoiceFailure.SERVICE)
        }
    }

    private fun result(id: Long, bundle: Bundle?, isFinal: Boolean) {
        if (!gate.current(id)) return
        // Takes the top hypothesis, or an empty string when the bundle or list is missing.
        val phrase = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        // Parsing uses the locale passed to start, not the recognition tag.
        val command = CounterVoiceParser.parse(phrase, language)
        // A final result replaces any partial command waiting to run. Without a command, listening
        // restarts.
        if (isFinal) {
            pending?.let(handler::removeCallbacks)
            pending = null
            if (command != null) execute(id, command)
            else restart()
            return
        }
        // A repeated partial text keeps the running timer. For example, "plus one" at 0 ms and
        // again at 300 ms still fires at 550 ms. A new text cancels the timer and schedules again
        // only if it parses.
        if (phrase == pendingPhrase) return
        pending?.let(handler::removeCallbacks)
        pending = null
        pendingPhrase = phrase
        // A partial phrase runs only if it stays unchanged for a short while
        command?.let {
            val task = Runnable { execute(id, it) }
            pending = task
            handler.postDelayed(task, 550)
        }
    }

    private fun execute(id: Long, command: VoiceCommand) {
        // The command runs only while enabled and only if the gate accepts this session id.
        if (!enabled || !gate.accept(id)) return
        // The session ends before onCommand runs. Afterward, if still enabled, a new session
        // starts 250 ms later.
        teardown()
        onCommand(command)
        if (enabled) handler.postDelayed({ if (enabled) begin() }, 250)
    }
}
