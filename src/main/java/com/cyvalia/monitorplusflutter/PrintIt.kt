package com.cyvalia.monitorplusflutter

import android.util.Log

// Logs the string (NativeRenderer's trace lines)
val String.printIt: Unit
    get() {
        Log.d("NativeRenderer", this)
    }
