/*
 * Runs a dedicated render thread that owns an EGL display, an OpenGL ES 3 context and a window
 * surface over the given SurfaceTexture. It also creates an external OES texture whose own
 * SurfaceTexture receives incoming frames. Other threads queue at most one pending Task (video,
 * jpeg or pulling) under operationLock, and the loop hands it to renderFrame. renderFrame drives
 * the native pipeline, decodes the frame size packed into its Int result and reports size changes
 * through caller. For jpeg and pulling tasks, renderFrame then renders again into each enabled
 * render target under targetLock. release() only clears running, and the loop tears EGL down on
 * its own thread.
 */
package com.cyvalia.monitorplusflutter

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20.GL_CLAMP_TO_EDGE
import android.opengl.GLES20.GL_LINEAR
import android.opengl.GLES20.GL_NEAREST
import android.opengl.GLES20.GL_TEXTURE_MAG_FILTER
import android.opengl.GLES20.GL_TEXTURE_MIN_FILTER
import android.opengl.GLES20.GL_TEXTURE_WRAP_S
import android.opengl.GLES20.GL_TEXTURE_WRAP_T
import android.opengl.GLES30
import android.opengl.GLUtils
import plugin.MethodCaller
import plugin.RenderOutput
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/*
    Runs all EGL and GL work on its own render thread.
*/
class NativeRenderer(_texture : SurfaceTexture, _caller : MethodCaller) : Runnable, SurfaceTexture.OnFrameAvailableListener {

    // Render thread state: 0 while starting, 1 once running, -1 if EGL or native initialization failed
    fun getState() = internalState.get()

    // Cleared by release(); the render loop then ends and releases EGL on its own thread
    @Volatile private var running = true
    /**
     * Runs run() once started by the init block; all EGL and GL objects below are created and used
     * only on this thread.
     */
    private val thread =                Thread(this)
    private val internalState =         AtomicInteger(0)

    // Render target handling
    private class RenderTarget(val displayMethod :RenderOutput, id: String? = null) {
        // Created lazily on the render thread the first time the target is drawn, because it needs
        // the context, display and config from initEgl.
        var eglSurface : EglSurface? =  null
        var enabled =  true
        val id =  id ?: UUID.randomUUID().toString()
    }

    /**
     * Null until initEgl succeeds and again after releaseEgl.
     */
    var eglContext: EGLContext? = null
        private set


    /**
     * Caches the surface last made current so setCurrentSurface can skip redundant eglMakeCurrent
     * calls when the same surface is drawn again.
     */
    private var currentSurface : EglSurface?=null
    private var windowSurface : EglSurface? = null
    private var auxSurface : EglSurface? = null
    /**
     * Guards nextTask, which is written by caller threads and by onFrameAvailable and read by the
     * render loop.
     */
    private val operationLock = ReentrantLock()
    private var eglDisplay: EGLDisplay? = null
    private var eglConfig: EGLConfig? = null


    private var caller = _caller


    /**
     * Output surface for windowSurface; renderFrame resizes its buffer whenever the frame size
     * changes.
     */
    private val renderingSurface =      _texture
    /**
     * GL name of the external OES texture that surfaceTexture writes incoming frames into.
     */
    private var renderTexture =         0
    private var surfaceTexture :        SurfaceTexture?=null

    /**
     * Remembered by setPulling so refreshPulling can queue a pulling task again.
     */
    private var cvPulling = false


    /**
     * Last frame size decoded from the native result; starting at 0 means the first real frame
     * always triggers a frameSize call.
     */
    private var m_textureWidth =        0;
    private var m_textureHeight =       0;
    /**
     * Set by setViewSize and passed only to the texture (video) path.
     */
    private var m_viewportWidth =       0;
    private var m_viewportHeight =      0;

    private enum class TaskType{
        video,
        jpeg,
        pulling
    }

    /**
     * frameAddress and frameLength are used only by jpeg tasks, which hand them to
     * rendererProcessFromJPEG.
     */
    private data class Task(val type: TaskType, val frameAddress : Long =  0, val frameLength : Int = 0)

    /**
     * Single pending-task slot: a new request either replaces it or is refused, according to the
     * rules in requestJpeg, onFrameAvailable, requestVideoFrame and setPulling.
     */
    private var nextTask : Task?  =  null

    // Implemented in native code
    external fun rendererInit() : Int
    /**
     * renderFrame treats a result of 0 as no frame, and otherwise as width in the upper 16 bits
     * and height in the lower 16.
     */
    external fun rendererProcessFromTexture(id: Int, w: Int, h: Int, transformMatrix: FloatArray): Int
    external fun rendererProcessFromPulling(flags: Int): Int
    external fun rendererProcessFromJPEG(ptr: Long, len: Int, flags: Int) : Int



    // Methods that are executed by the render thread
    private fun chooseConfig(disp: EGLDisplay):EGLConfig
    {
        // RGBA8888, ES3-renderable, no depth or stencil, and EGL_RECORDABLE_ANDROID so the config
        // can also drive recordable Android surfaces.
        val attribList =
                intArrayOf(
                        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8,
                        EGL14.EGL_DEPTH_SIZE, 0,
                        EGL14.EGL_STENCIL_SIZE, 0,
                        EGLExt.EGL_RECORDABLE_ANDROID, 1,
                        EGL14.EGL_NONE
                )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)

        // The boolean result is ignored; if nothing matches, configs[0] stays null and the !!
        // below throws, which run() handles as an EGL init failure.
        EGL14.eglChooseConfig(disp, attribList, 0, configs, 0, configs.size, numConfigs, 0)
        return configs[0]!!
    }

    private fun createContext(eglDisp: EGLDisplay, eglConfig: EGLConfig ) : EGLContext {
        // Create a context for the thread 
        val contextAttribs: IntArray = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
        )

        return EGL14.eglCreateContext(eglDisp, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
    }


    /**
     * Every draw path goes through here before rendering, so switching between windowSurface and
     * target surfaces costs one eglMakeCurrent per change.
     */
    private fun setCurrentSurface(surface: EglSurface)
    {
        if (currentSurface != surface){
            surface.makeCurrent()
            currentSurface = surface

        }
    } 

    /**
     * Wraps one EGL window surface over a native window and throws from the constructor if
     * creation fails.
     */
    private class EglSurface(
        private val context: EGLContext,
        private val display: EGLDisplay,
        private val config: EGLConfig,
        nativeWindow: Any) {
        private val surface: EGLSurface?

        init {
            surface = EGL14.eglCreateWindowSurface(
                    display,
                    config,
                    nativeWindow,
                    arrayOf(EGL14.EGL_NONE).toIntArray(),
                    0
            )
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                throw RuntimeException("GL Error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()))
            }
        }

        /**
         * Makes the context current for drawing on this [EGLSurface].
         */
        fun makeCurrent() {
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw RuntimeException(
                        "GL make current error: " + GLUtils.getEGLErrorString(EGL14.eglGetError())
                )
            }
        }

        /**
         * Destroys this [EGLSurface], cleaning up any resources it held.
         */
        fun destroySurface() {
            EGL14.eglDestroySurface(display, surface)
        }

        /**
         * Calls [EGL14.eglSwapBuffers].
         */
        fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, surface)
    }

    /**
     * Unbinds the context, destroys it and terminates the display; exceptions there are only
     * logged so the fields below are still cleared.
     */
    private fun releaseEgl()
    {

        try {
            eglDisplay?.let{
                EGL14.eglMakeCurrent(it, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                eglContext?.let{( EGL14.eglDestroyContext (eglDisplay, it) )}
                EGL14.eglTerminate(eglDisplay)
            }
        } catch( e : Exception ) {
            "Failed to de-initialize EGL ${e}".printIt
        }

        eglDisplay = null
        windowSurface?.destroySurface()
        windowSurface = null
        auxSurface?.destroySurface()
        auxSurface = null
        eglContext = null
    }

    fun getWidth() = m_textureWidth
    fun getHeight() = m_textureHeight

    /**
     * Throws until initEgl has created the texture, so callers should wait for getState() to
     * return 1.
     */
    fun getInputTexture(): SurfaceTexture = surfaceTexture!!

    /**
     * Steps must run in this order: the window surface has to be current before glGenTextures, and
     * the texture must exist before SurfaceTexture wraps it. Any failure throws to run().
     */
    private fun initEgl()
    {
        // Connect to the default EGL display
        eglDisplay =  EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)

        if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw RuntimeException("eglGetDisplay failed")

        // eglInitialize writes the major version to index 0 and the minor to index 1, so the
        // initial 2 and 0 are overwritten.
        val version = arrayOf(2, 0).toIntArray()

        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) throw RuntimeException("eglInitialize failed")

        // choose an EGL config 
        eglConfig = chooseConfig(eglDisplay!!)
        eglContext = createContext(eglDisplay!!, eglConfig!!)

        // Cast the surface onto the context
        windowSurface =  EglSurface(eglContext!!, eglDisplay!!, eglConfig!!, renderingSurface)
        setCurrentSurface(windowSurface!!)

        val textureId =            IntArray(1)
        GLES30.glGenTextures(1, textureId, 0)

        // Bind the texture 
        renderTexture = textureId[0]
        // Nearest filtering when minifying, linear when magnifying, clamped on both axes.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderTexture)
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST.toFloat())
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        // Surface texture that feeds video frames into the external texture
        surfaceTexture =    SurfaceTexture(renderTexture)
        // Each new frame on this texture calls onFrameAvailable, which queues a video task.
        surfaceTexture!!.setOnFrameAvailableListener(this)
    }

    override fun run()
    {
        // A failing EGL setup step releases what was made and publishes state -1 as well.
        try {
            initEgl()
        } catch (e: Exception) {
            "Failed to initialize EGL ${e}".printIt
            releaseEgl()
            internalState.set(-1)
            return
        }

        // Called after the context is current on this thread, so native initialization runs with
        // GL available.
        val r = rendererInit()
        if (r < 0 ) {
            // Ensure to release it
            releaseEgl()
            internalState.set(-1)
            return
        }

        internalState.set(1)

        loop@
        while(running){
            var continueFromLock : Task?  = null

            operationLock.lock()
            try {
                // The task is copied under the lock and rendered outside it, so producers are not
                // blocked for the length of a frame.
                continueFromLock = nextTask?.copy()
                // A pulling task stays queued
                if ( nextTask?.type != TaskType.pulling) nextTask = null
            } finally {
                operationLock.unlock()
            }
            // Render the frame 

            if ( continueFromLock == null ){
                try {
                    Thread.sleep(1)
                } catch( e : InterruptedException) {}
                continue@loop
            }

            when( continueFromLock.type ) {
                // The Boolean result of renderFrame is ignored in every case.
                TaskType.pulling -> renderFrame(continueFromLock)
                TaskType.video ->   renderFrame( continueFromLock )
                TaskType.jpeg ->    renderFrame( continueFromLock )
            }

        }

        // Reached only after release() clears running; EGL is torn down here because the context
        // is current on this thread.
        releaseEgl()

    }

    /**
     * Bit flags OR-ed into the native flags argument. For example, a pulling frame with targets,
     * one of them dirty, sends 1 | 8 | 4 = 13.
     */
    private val flagDraw = 1
    private val flagChain = 2
    private val flagDirty = 4
    private val flagTargets = 8
    private val flagLast = 16


    // Targets that receive a copy of each rendered frame
    private val renderTargets = mutableListOf<RenderTarget>()
    private val targetLock = ReentrantLock()

    /**
     * Comes after every property initializer because Kotlin runs them in textual order, so run()
     * never sees renderTargets, targetLock or the flags uninitialized.
     */
    init {
        // Start the render thread that deals with gl tasks 
        thread.start()

    }


    /**
     * Holds targetLock for the whole frame, so addRenderTarget and removeRenderTarget wait until
     * the frame and all target passes finish. Returns false when the pipeline produced no frame.
     */
    private fun renderFrame(n: Task): Boolean {
        targetLock.lock()
        try {

            val haveTargets = renderTargets.isNotEmpty()
            // Computed once before any pass and includes disabled targets still in the list.
            val haveDirty = renderTargets.any( {it.displayMethod.isDirty() })

            setCurrentSurface(windowSurface!!)

            // Run the native pipeline
            var stage : Int =0

            if ( n.type == TaskType.video ) {

                surfaceTexture!!.let {
                    // Update the surface texture 
                    it.updateTexImage()
                    val m = FloatArray(16)
                    it.getTransformMatrix(m)

                    // The video path sends no flags and never reaches the target loop below.
                    also{ stage = rendererProcessFromTexture(renderTexture, m_viewportWidth, m_viewportHeight, m) }

                }

            } else   {

                // Flags for the native pipeline
                var freport =  flagDraw
                if ( haveTargets ) freport = freport or flagTargets
                if ( haveDirty ) freport = freport or flagDirty

                if ( n.type == TaskType.pulling ) {
                    stage = rendererProcessFromPulling(freport)
                } else if ( n.type == TaskType.jpeg ) {
                    stage = rendererProcessFromJPEG(n.frameAddress, n.frameLength, freport)
                }

            }

            // No frame: nothing is swapped and no size or frameRendered notification is sent.
            if (stage == 0 ) {
                return false
            }

            // Example: stage 0x050002D0 gives width 0x0500 = 1280 and height 0x02D0 = 720.
            val width = (stage shr 16).and( 0xffff )
            val height = stage.and( 0xffff )

            if ( width != m_textureWidth || height != m_textureHeight) {
                "Frame size changed to ${width} x ${height}".printIt
                m_textureWidth = width
                m_textureHeight = height
                // Keeps the output buffer matching the frame before the swap below.
                renderingSurface.setDefaultBufferSize(width, height)
                caller.invokeMethod("frameSize", mapOf("width" to width, "height" to height ))
                // Notify the render targets of the new size
                if ( haveTargets ) {
                    renderTargets.forEach {
                        if ( it.enabled )  it.displayMethod.resize( width, height )
                    }
                }
            }

            if ( n.type == TaskType.pulling )
                // Sent before the swap, and only for pulling frames.
                caller.invokeMethod("frameRendered", null)

            // Present the frame on the output surface
            windowSurface!!.swapBuffers()

            // Scan all the render targets for a surface 
            // If they are valid, run the rendering again to push the frame into them


            // The last enabled target gets the last flag, even when disabled ones follow it.
            val lastEnabled = renderTargets.lastOrNull { it.enabled }
            // Video frames never feed targets, so disabled targets are also only pruned on jpeg or
            // pulling frames.
            if ( n.type != TaskType.video && haveTargets )
                renderTargets.iterator().run{

                    while( hasNext() ){
                        val next = next()
                        if (next.enabled == true) {


                            // A SurfaceTexture window is sized to the current frame only here at
                            // creation; later size changes reach targets through resize().
                            if (next.eglSurface == null) {
                                next.eglSurface = EglSurface(eglContext!!, eglDisplay!!, eglConfig!!, next.displayMethod.nativeWindow())
                                if ( next.displayMethod.nativeWindow() is SurfaceTexture) {
                                    (next.displayMethod.nativeWindow() as SurfaceTexture).setDefaultBufferSize(width, height)
                                }
                            }
                            setCurrentSurface(next.eglSurface!!)


                            next.displayMethod.beginFrame()

                            // Run the render process again > the stage is expected to be the last
                            var freport =   if ( next !== lastEnabled ) flagChain else ( flagChain or flagLast )


                            if ( next.displayMethod.isDirty() ) freport = freport or flagDirty

                            if ( n.type == TaskType.pulling ) {
                                rendererProcessFromPulling(freport)
                            } else {
                                // Chain passes carry only flags and pass no new JPEG data.
                                rendererProcessFromJPEG(0, 0, freport)
                            }

                            next.eglSurface!!.swapBuffers() 

                            next.displayMethod.endFrame()
                        } else {
                            // Pruned through the iterator so removal is safe during iteration; the
                            // surface is destroyed on the render thread that created it.
                            next.eglSurface?.destroySurface()
                            remove()
                        }

                    }

                }

            return true
        } finally {
            targetLock.unlock()
        }
    }

    // Add a target to render within this surface 
    fun addRenderTarget(target : RenderOutput ) : String {
        val r = RenderTarget(target)
        targetLock.lock()
        try {
            renderTargets.add(r)
        } finally {
            targetLock.unlock()
        }
        "Render target appended ${r.id}".printIt
        return r.id
    }

    /**
     * Written without a lock and read by the render thread on the next video frame.
     */
    fun setViewSize(width: Int, height: Int) {
        m_viewportHeight = height
        m_viewportWidth = width
    }

    /**
     * With pulling on, this queues pulling again; with pulling off, it clears any pending task,
     * including a jpeg or video one.
     */
    fun refreshPulling() {
        operationLock.withLock {
            nextTask = if ( cvPulling ) Task( TaskType.pulling ) else null
        }
    }

    /**
     * Accepted only when the slot is empty or holds a video task; it returns false while a jpeg or
     * pulling task is pending. The memory at pointer is read later on the render thread.
     */
    fun requestJpeg( pointer : Long, length: Int ) : Boolean {
        operationLock.lock()
        try {
            if ( nextTask == null || nextTask!!.type == TaskType.video) {
                    nextTask = Task(TaskType.jpeg, pointer, length)
                    return true
                }
        } finally {
            operationLock.unlock()
        }
        return false
    }

    override fun onFrameAvailable(texture: SurfaceTexture?) {
        // Queue a video frame for the render thread. Like requestJpeg, it never overwrites a
        // pending JPEG or pulling task.
        operationLock.lock()
        try {
            if ( nextTask == null || nextTask!!.type == TaskType.video) nextTask = Task( TaskType.video )
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * Unlike onFrameAvailable, this overwrites any pending task, including jpeg and pulling.
     */
    fun requestVideoFrame() {
        operationLock.lock()
        try {
            nextTask = Task( TaskType.video )
        } finally {
            operationLock.unlock()
        }
    }


    /**
     * Only marks matching targets disabled; renderFrame destroys their surfaces and removes them
     * on a later jpeg or pulling frame.
     */
    fun removeRenderTarget(id: String) {
        targetLock.lock()
        try {
            renderTargets.forEach{
                if (it.id == id) it.enabled = false
            }
        } finally {
            targetLock.unlock()
        }
        "Render target removed $id".printIt
    }

    /**
     * Returns at once without waiting; the loop exits after its current iteration and then calls
     * releaseEgl.
     */
    fun release() {
        running = false
    }

    /**
     * Turning pulling off also discards whatever task is pending.
     */
    fun setPulling( cPulling: Boolean) {
        cvPulling = cPulling
        operationLock.lock()
        try {
            nextTask = if ( cPulling ) Task( TaskType.pulling ) else null
        } finally {
            operationLock.unlock()
        }
    }

}
