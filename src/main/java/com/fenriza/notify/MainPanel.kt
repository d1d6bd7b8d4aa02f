/*
 * The four panels that the UI flow helpers switch between.
 */
package com.fenriza.notify

internal enum class MainPanel { OVERVIEW, CHAT, DIRECTORY, ACCESS }
