/*
 * Returns the German text on German-language devices and the English text otherwise.
 */
@file:JvmName("RemoteHomeActivityKt")

package com.evdara.agent

import java.util.Locale

fun words(de: String, en: String): String =
    if (Locale.getDefault().language == "de") de else en
