/*
 * Exception that carries only an integer status code, with no message.
 */
package ru.bralevia

internal class AnalysisFailure(val status: Int) : Exception()
