/*
 * Answers Dart calls by method name and keeps the renderer, monitoring bridge, video player, audio
 * capturer with its level meter and speaker, and recording encoder in nullable fields that later
 * calls act on. attachToEngine has to run first, because it sets the lateinit channel, caller and
 * texture registry before it installs the handler. Most calls reply at once on the calling thread,
 * while createRenderer, getThumbnail and getDuration reply later through the main dispatcher.
 */
package com.cyvalia.monitorplusflutter

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaMuxer
import android.util.Log
import app.hardware.VideoPlayer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plugin.MethodCaller

/**
 * The "Monitor" channel: renderer, live monitoring, video playback, thumbnails, audio capture and
 * recording. Events to Dart go through one MethodCaller on the same channel.
 */
public class MonitorMethodChannel(
    val context: Context
) : MethodCallHandler {

    /**
     * Set only by attachToEngine; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel : MethodChannel
    lateinit var caller : MethodCaller
    lateinit var textures : TextureRegistry

    // UIスレッド（メインスレッド）
    val dispatchScope = CoroutineScope(Dispatchers.Main)

    // IOスレッド
    val ioScope = CoroutineScope(Dispatchers.IO)

    private var renderer : NativeRenderer? = null
    private var monitoring : MonitoringBridge? = null
    private var videoPlayer : VideoPlayer? = null
    /**
     * Built on the first thumbnail or duration call, from the application context.
     */
    private val thumbnailClient by lazy { ThumbnailClient(context.applicationContext) }
    /**
     * Kept across startAudio calls and reused; levelMeter and speaker are the receivers currently
     * added to it, and stopAudio clears them.
     */
    private var capturer : AudioCapturer? = null
    private var levelMeter : AudioLevelMeter? = null
    private var speaker : AudioTrackSink? = null
    private var encoder : MediaAudioEncoder? = null

    /**
     * @param flutterEngine Flutter engine
     */
    fun attachToEngine(flutterEngine: FlutterEngine) {
        // The engine's renderer serves as the texture registry that createRenderer takes its
        // surface textures from.
        textures = flutterEngine.renderer
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "Monitor")
        caller = MethodCaller(channel)
        // The handler is installed last, so no call can arrive before caller and textures are set.
        channel.setMethodCallHandler(this)
    }

    // 返信処理（メインスレッドで返す）
    private fun replyOnMain(result: Result, value: Any?) {
        // Flutter expects a Result to be answered on the platform thread, so replies from
        // callbacks are posted there; a reply that throws is only logged.
        dispatchScope.launch {
            try {
                result.success(value)
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to reply: $t")
            }
        }
    }

    /**
     * @param call Method call
     * @param result Result
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "createRenderer" -> {
                // Dart shows the renderer's output through this entry's texture id.
                val entry = textures.createSurfaceTexture()
                val created = NativeRenderer(entry.surfaceTexture(), caller)
                // The replaced renderer can no longer be reached, so it is released: its thread ends
                // and frees its EGL.
                renderer?.release()
                renderer = created
                // The texture id is replied once the render thread has set up EGL (state 1).
                ioScope.launch {
                    // Polls every millisecond off the main thread while the state is 0; any state
                    // other than 1 is answered as rendererInitFailed.
                    while (created.getState() == 0) delay(1)
                    withContext(Dispatchers.Main) {
                        if (created.getState() == 1) {
                            result.success(entry.id())
                        } else {
                            result.error("Monitor", "rendererInitFailed", null)
                        }
                    }
                }
            }
            "setViewSize" -> {
                // A missing argument throws NullPointerException out of the handler; without a
                // renderer the call does nothing and still succeeds.
                renderer?.setViewSize(call.argument<Int>("width")!!, call.argument<Int>("height")!!)
                result.success(null)
            }
            "setPulling" -> {
                renderer?.setPulling(call.argument<Boolean>("pulling")!!)
                result.success(null)
            }
            "startMonitoring" -> {
                // The bridge is stored before it starts, so stopMonitoring can still reach it when
                // the start fails.
                val bridge = MonitoringBridge(caller)
                monitoring = bridge
                bridge.attachRenderer(renderer)
                bridge.setDecodeEnable(
                    call.argument<Boolean>("useH265")!!,
                    call.argument<Boolean>("decodeVideo")!!,
                    call.argument<Boolean>("decodeAudio")!!)
                // bindAddr, sourceAddr and the three byte arrays may be absent and are then passed
                // as null; the other arguments are required.
                val handle = bridge.start(
                    call.argument<Int>("bindFamily")!!,
                    call.argument<String>("bindAddr"),
                    call.argument<String>("sourceAddr"),
                    call.argument<Int>("videoBasePort")!!,
                    call.argument<Int>("audioBasePort")!!,
                    call.argument<Int>("metaBasePort")!!,
                    call.argument<ByteArray>("resampleOpts"),
                    call.argument<ByteArray>("audioToSpk"),
                    call.argument<ByteArray>("audioOnly"),
                    call.argument<Int>("dumpPrefPkt")!!)
                // A negative handle means the start failed; monitoringError has been sent.
                result.success(mapOf(
                    "handle" to handle,
                    "videoPort" to bridge.nativeGetActualVideoPort(handle),
                    "audioPort" to bridge.nativeGetActualAudioPort(handle),
                    "metaPort" to bridge.nativeGetActualMetaPort(handle)))
            }
            "stopMonitoring" -> {
                // The field is cleared first, so a second stopMonitoring answers notMonitoring;
                // the reply carries the value that stop returned.
                val bridge = monitoring
                monitoring = null
                if (bridge != null) {
                    val stopped = bridge.stop()
                    bridge.dispose()
                    result.success(stopped)
                } else {
                    result.error("Monitor", "notMonitoring", null)
                }
            }
            "openVideo" -> {
                // Playback draws into the current renderer, so one must exist.
                val target = renderer
                if (target == null) {
                    result.error("Monitor", "noRenderer", null)
                    return
                }
                // Only one player is open at a time: the previous one is released before the new
                // one takes its place.
                videoPlayer?.release()
                // useIjk defaults to false when Dart leaves it out.
                val player = VideoPlayer(context, caller, target, call.argument<Boolean>("useIjk") ?: false)
                videoPlayer = player
                player.setDataSource(call.argument<String>("path")!!)
                result.success(null)
            }
            "playVideo" -> {
                // Without an open player, this call and the other playback calls do nothing and
                // still succeed.
                videoPlayer?.start()
                result.success(null)
            }
            "pauseVideo" -> {
                videoPlayer?.pause()
                result.success(null)
            }
            "seekVideo" -> {
                videoPlayer?.seekTo(call.argument<Int>("position")!!)
                result.success(null)
            }
            "stopVideo" -> {
                videoPlayer?.stop()
                result.success(null)
            }
            "closeVideo" -> {
                videoPlayer?.release()
                videoPlayer = null
                result.success(null)
            }
            "getThumbnail" -> {
                // The reply waits for the client's callback and carries whatever value it passes.
                thumbnailClient.getThumbnailAsync(
                    call.argument<String>("videoPath")!!,
                    call.argument<String>("thumbnailPath")!!,
                    { created -> replyOnMain(result, created) })
            }
            "getDuration" -> {
                thumbnailClient.getDurationAsync(
                    call.argument<String>("videoPath")!!,
                    { seconds -> replyOnMain(result, seconds) })
            }
            "startAudio" -> {
                // The capturer is made once and kept; stopAudio then ends any earlier capture and
                // drops its receivers, so repeated starts don't stack meters or speakers.
                val audio = capturer ?: AudioCapturer(
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { capturer = it }
                stopAudio(audio)
                // Levels must arrive as an array; they are sent to Dart as a list on audioLevel.
                val meter = AudioLevelMeter({ levels: Any? -> caller.invokeMethod("audioLevel", (levels as Array<*>).toList()) })
                levelMeter = meter
                audio.addReceiver(meter)
                // Only an explicit true adds the speaker; an absent or null argument counts as
                // false.
                if (call.argument<Boolean>("speaker") == true) {
                    // The format the capture thread reports for the selected device
                    val format = audio.selectedDevice?.let { AudioSink.AudioFormatInfo(it) }
                        ?: AudioSink.AudioFormatInfo(44100, AudioFormat.ENCODING_PCM_16BIT, 1)
                    // Without a selected device, the speaker plays 44100 Hz, 16-bit, one channel.
                    val sink = AudioTrackSink(format.sampleRate, format.channelCount, format.encoding)
                    speaker = sink
                    audio.addReceiver(sink)
                }
                audio.start()
                result.success(audio.isCapturing)
            }
            "setAudioPaused" -> {
                capturer?.setPaused(call.argument<Boolean>("paused")!!)
                result.success(null)
            }
            "stopAudio" -> {
                // Stops the capture but keeps the capturer for the next startAudio.
                capturer?.let { stopAudio(it) }
                result.success(null)
            }
            "startRecording" -> {
                try {
                    // Any failure here, including a path the muxer cannot open, is caught below
                    // and answered as startRecordingFailed with its message.
                    val muxer = MediaMuxer(call.argument<String>("path")!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    // Without a running capture the encoder records through its own AudioRecord.
                    val recorder = MediaAudioEncoder(muxer, null, capturer?.takeIf { it.isCapturing })
                    recorder.prepare()
                    recorder.startRecording()
                    encoder = recorder
                    result.success(null)
                } catch (t: Throwable) {
                    Log.e(TAG, "startRecording failed: $t")
                    result.error("Monitor", "startRecordingFailed", t.toString())
                }
            }
            "stopRecording" -> {
                // The field is cleared after stopRecording returns; when nothing is recording, the
                // call still succeeds.
                encoder?.stopRecording()
                encoder = null
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun stopAudio(audio: AudioCapturer) {
        // The capture is stopped before the receivers are detached; the speaker is also stopped
        // and released, while the meter is only dropped.
        audio.stop()
        levelMeter?.let { audio.removeReceiver(it) }
        levelMeter = null
        speaker?.let {
            audio.removeReceiver(it)
            it.stopAndRelease()
        }
        speaker = null
    }

    public companion object {
        private const val TAG = "MonitorMethodChannel"
    }
}
