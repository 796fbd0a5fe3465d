/*
 * Timer task that interrupts the thread held in ref once, then clears ref so later runs do
 * nothing.
 */
package com.cyvalia.monitorplusflutter

import kotlin.jvm.internal.Ref
import java.util.TimerTask

class ThreadInterruptTask(private val ref: Ref.ObjectRef<Thread?>): TimerTask() {
    override fun run() {
        if (ref.element != null)
        {
            (ref.element as Thread).interrupt()
            ref.element = null
        }
    }
}
