/*
 * Turns a ShortArray into a String; implementations are Closeable and may throw OrtException from
 * ONNX Runtime.
 */
package ru.bralevia

import ai.onnxruntime.OrtException
import java.io.Closeable

interface SpeechEngine : Closeable {
    @Throws(OrtException::class)
    fun transcribe(samples: ShortArray): String
}
