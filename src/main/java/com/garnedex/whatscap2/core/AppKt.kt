/*
 * Top-level shortcut to App.prefs, read lazily after App.onCreate.
 */
@file:JvmName("AppKt")

package com.garnedex.whatscap2.core

val prefs: Prefs by lazy { App.prefs }
