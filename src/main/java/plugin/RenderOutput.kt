package plugin

/**
 * An extra output that NativeRenderer draws each pulled or JPEG frame into, on its render thread.
 */
interface RenderOutput {
    // A Surface or SurfaceTexture for eglCreateWindowSurface
    fun nativeWindow(): Any

    fun isDirty(): Boolean

    fun resize(width: Int, height: Int)

    fun beginFrame()

    fun endFrame()
}
