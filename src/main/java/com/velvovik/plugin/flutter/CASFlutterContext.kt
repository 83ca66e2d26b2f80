package com.velvovik.plugin.flutter

import android.app.Activity
import android.content.Context
import com.velvovik.internal.services.ContextService

/**
 * The plugin's application context and the activity that the engine last attached.
 */
class CASFlutterContext(private val context: Context) : ContextService {

    var lastActivity: Activity? = null

    override fun getContextOrNull(): Context? = lastActivity ?: context
}
