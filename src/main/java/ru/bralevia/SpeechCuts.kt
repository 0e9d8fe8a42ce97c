/*
 * Shared size constants; WINDOW spans exactly 625 FRAME lengths (625 × 512 = 320000).
 */
package ru.bralevia

const val FRAME = 512
const val WINDOW = 320000
