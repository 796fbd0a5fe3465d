package com.cyvalia.monitorplusflutter

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.ParcelFileDescriptor
import android.util.Log
import app.hardware.UsbExtensionsKt.deviceToMap
import app.hardware.UsbExtensionsKt.getUniqueId
import app.hardware.UsbPermissionHelper
import hardware.FrameSink
import hardware.UsbDeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.util.Timer
import kotlin.jvm.internal.Ref

/**
 * The USB devices behind the "UsbHost" channel: lists them, opens sessions (plain, PTP, UVC/UAC),
 * sends bulk data and closes sessions. Results go back through callbacks; the channel answers Dart.
 */
class UsbHost(val ctx: Context?) {

    val usbManager = ctx?.getSystemService(Context.USB_SERVICE) as UsbManager?

    lateinit var channel: UsbHostMethodChannel

    // Open sessions by uniqueId, under UsbHost.lock.
    val connections = HashMap<Int, UsbDeviceSession>()

    // Reader pipes of the PTP sessions, under UsbHost.lock.
    private val ptpPipes = HashMap<UsbDeviceSession, MutableList<PtpPipe>>()

    // IOスレッド
    private val ioScope = CoroutineScope(Dispatchers.IO)

    private val timer = Timer("UsbHost", true)


    /**
     * ネイティブ (UVC/UAC)
     */

    external fun nativeUvcEnterFd(fd: Int, streamingInterface: Int): Int
    external fun nativeUacEnterFd(fd: Int, streamingInterface: Int): Int
    external fun nativeUvcIsConnected(): Boolean
    external fun nativeUvcTeardown()
    external fun nativeUvcSetFrameCallbacks(primary: FrameCallback?, secondary: FrameCallback?)

    interface FrameCallback {
        fun onFrame(frameId: Int, timestamp: Int, data: ByteArray)
    }


    /**
     * 機器
     */

    fun getAttachedDevices(): List<Map<*, *>> =
        usbManager?.deviceList?.values?.map { deviceToMap(it) } ?: emptyList()

    fun findDevice(uniqueId: Int): UsbDevice? =
        usbManager?.deviceList?.values?.firstOrNull { getUniqueId(it) == uniqueId }

    fun getFileDescriptor(uniqueId: Int): Int? =
        synchronized(lock) { connections[uniqueId] }?.connection?.fileDescriptor

    fun enumerateUvcUacSubdevices(uniqueId: Int): List<Map<String, Any?>> {
        val device = findDevice(uniqueId) ?: throw IllegalStateException("Device not found")
        // "index" is what connectUvcUac takes as videoIndex or audioIndex.
        return SubdeviceKind.entries.flatMap { kind ->
            streamingInterfaces(device, kind).mapIndexed { index, usbInterface ->
                mapOf("kind" to kind.name.lowercase(), "index" to index, "interfaceId" to usbInterface.id)
            }
        }
    }


    /**
     * 接続
     */

    fun connect(uniqueId: Int, isPTP: Boolean, result: (String?) -> Unit) {
        val reply: (Any?) -> Unit = { result(it as String?) }
        val device = findDevice(uniqueId) ?: return reply("deviceNotFound")
        // Without permission the system asks the user, and the answer arrives on the main thread.
        UsbPermissionHelper.requestPermission(ctx, usbManager, device) { granted ->
            if (granted == true) open(uniqueId, device, isPTP, reply) else reply("permissionDenied")
        }
    }

    private fun open(uniqueId: Int, device: UsbDevice, isPTP: Boolean, reply: (Any?) -> Unit) {
        val connection = usbManager!!.openDevice(device) ?: return reply("openDeviceFailed")
        val session = UsbDeviceSession(device, connection, connectedToCamera = isPTP, kind = null)
        if (isPTP && !startPtp(session, uniqueId)) {
            connection.close()
            return reply("ptpInterfaceFailed")
        }
        synchronized(lock) { connections[uniqueId] = session }
        reply(UsbResult.success())
    }

    fun connectUvcUac(
        uniqueId: Int,
        kind: SubdeviceKind,
        withAudio: Boolean,
        videoIndex: Int,
        audioIndex: Int,
        result: (String?) -> Unit,
    ) {
        val reply: (Any?) -> Unit = { result(it as String?) }
        val device = findDevice(uniqueId) ?: return reply("deviceNotFound")
        UsbPermissionHelper.requestPermission(ctx, usbManager, device) { granted ->
            if (granted != true) return@requestPermission reply("permissionDenied")
            val video = streamingInterfaces(device, SubdeviceKind.UVC).getOrNull(videoIndex)
                ?: return@requestPermission reply("subdeviceNotFound")
            val audio = streamingInterfaces(device, SubdeviceKind.UAC).getOrNull(audioIndex)
            ioScope.launch {
                connectUvcUac(this@UsbHost, device, { status ->
                    if (status == UsbResult.success()) registerFrameCallbacks(uniqueId)
                    reply(status)
                }, kind, video.id, withAudio && audio != null, audio?.id ?: -1, uniqueId)
            }
        }
    }

    // The session's frames go to Dart as "primaryFrame" and "secondaryFrame".
    private fun registerFrameCallbacks(uniqueId: Int) {
        val session = synchronized(lock) { connections[uniqueId] } ?: return
        session.primarySink = FrameSink(this, uniqueId, "primaryFrame")
        session.secondarySink = FrameSink(this, uniqueId, "secondaryFrame")
        nativeUvcSetFrameCallbacks(PrimaryFrameCallback(session, this), SecondaryFrameCallback(session, this))
    }

    fun send(uniqueId: Int, endpointAddress: Int, data: ByteArray, result: (String?) -> Unit) {
        val reply: (Any?) -> Unit = { result(it as String?) }
        val session = synchronized(lock) { connections[uniqueId] } ?: return reply("deviceNotConnected")
        val (usbInterface, out) = interfaces(session.device).flatMap { i -> endpoints(i).map { i to it } }
            .firstOrNull { (_, endpoint) -> endpoint.address == endpointAddress && endpoint.direction == UsbConstants.USB_DIR_OUT }
            ?: return reply("endpointNotFound")
        // Android wants an endpoint's interface claimed before a transfer; a PTP session claimed its own
        // at connect.
        if (!session.connectedToCamera) session.connection.claimInterface(usbInterface, true)
        ioScope.launch { sendBulk(session, out, data, reply) }
    }

    fun disconnect(uniqueId: Int, result: (Boolean) -> Unit) {
        ioScope.launch {
            synchronized(lock) { connections[uniqueId] }?.let { stopPtp(it) }
            disconnect(result, this@UsbHost, uniqueId)
        }
    }

    fun disconnectAll() {
        val sessions = synchronized(lock) { connections.values.toList().also { connections.clear() } }
        ioScope.launch {
            sessions.forEach { stopPtp(it) }
            disconnectAll(sessions, this@UsbHost)
        }
    }


    /**
     * PTP
     */

    // Drops the partial container of the session's bulk pipe: its reader is stopped, and a new one
    // reads through a fresh request. False for a session without one.
    fun resyncPtpBulkPipe(uniqueId: Int): Boolean {
        val (session, old) = synchronized(lock) {
            val session = connections[uniqueId] ?: return false
            session to (ptpPipes[session]?.firstOrNull { it.endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                ?: return false)
        }
        stopPipes(listOf(old))
        synchronized(lock) { ptpPipes[session]?.remove(old) }
        old.parser.clear()
        startPipe(PtpPipe(session, old.endpoint, old.parser))
        return true
    }

    // Claims the still-image interface and starts reading its bulk IN and interrupt IN endpoints.
    private fun startPtp(session: UsbDeviceSession, uniqueId: Int): Boolean {
        val usbInterface = interfaces(session.device)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE } ?: return false
        if (!session.connection.claimInterface(usbInterface, true)) return false
        val bulkIn = endpoints(usbInterface).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN
        } ?: return false
        val eventIn = endpoints(usbInterface).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_INT && it.direction == UsbConstants.USB_DIR_IN
        }
        // The bulk pipe comes last: Robolectric's connection feeds only the request initialized last.
        eventIn?.let { startPipe(PtpPipe(session, it, PtpPacketParser(PtpEventListener(this, uniqueId)))) }
        startPipe(PtpPipe(session, bulkIn, PtpPacketParser(BulkPacketListener(this, uniqueId))))
        return true
    }

    // One IN endpoint of a PTP session, read through a UsbRequest into its parser.
    private class PtpPipe(val session: UsbDeviceSession, val endpoint: UsbEndpoint, val parser: PtpPacketParser) {
        val request = UsbRequest()
        var buffer: ByteBuffer = ByteBuffer.allocate(0)
        lateinit var thread: Thread
        @Volatile
        var stopped = false

        fun queue(): Boolean {
            buffer = ByteBuffer.allocate(parser.nextReadSize(endpoint.maxPacketSize))
            return request.queue(buffer)
        }
    }

    private fun startPipe(pipe: PtpPipe) {
        pipe.request.initialize(pipe.session.connection, pipe.endpoint)
        pipe.request.clientData = pipe
        synchronized(lock) { ptpPipes.getOrPut(pipe.session) { mutableListOf() }.add(pipe) }
        pipe.thread = Thread({ read(pipe) }, "ptp-${pipe.endpoint.address}").apply { start() }
    }

    // Queues the pipe's request, then handles whichever request completes: requestWait serves the
    // whole connection, so a completion may be the other pipe's, which is fed and queued again here.
    private fun read(own: PtpPipe) {
        var next: PtpPipe? = own
        try {
            while (!own.stopped && !own.session.closing) {
                if (next != null && !next.queue()) break
                val done = own.session.connection.requestWait()?.clientData as? PtpPipe ?: break
                next = if (done.stopped) null else done
                next?.parser?.feed(done.buffer.array(), done.buffer.position())
            }
        } catch (t: Throwable) {
            if (!own.stopped) Log.e(TAG, "PTP read on endpoint ${own.endpoint.address} failed: $t")
        }
    }

    private fun stopPtp(session: UsbDeviceSession) {
        synchronized(lock) { ptpPipes.remove(session) }?.let { stopPipes(it) }
    }

    // Before the connection closes: cancelling a request ends the wait of its thread; a thread still
    // blocked after STOP_GRACE_MS is interrupted. A request is closed once its thread has ended.
    private fun stopPipes(pipes: List<PtpPipe>) {
        for (pipe in pipes) {
            pipe.stopped = true
            pipe.request.cancel()
            timer.schedule(ThreadInterruptTask(Ref.ObjectRef<Thread?>().apply { element = pipe.thread }), STOP_GRACE_MS)
        }
        for (pipe in pipes) {
            pipe.thread.join(STOP_JOIN_MS)
            if (!pipe.thread.isAlive) pipe.request.close()
        }
    }


    /**
     * 補助
     */

    private fun interfaces(device: UsbDevice): List<UsbInterface> =
        (0 until device.interfaceCount).map { device.getInterface(it) }

    private fun endpoints(usbInterface: UsbInterface): List<UsbEndpoint> =
        (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }

    // Streaming interfaces (subclass 2) of the kind's class, one per interface number: UsbDevice
    // lists each alternate setting as an interface of its own.
    private fun streamingInterfaces(device: UsbDevice, kind: SubdeviceKind): List<UsbInterface> =
        interfaces(device).filter { it.interfaceClass == kind.interfaceClass && it.interfaceSubclass == 2 }
            .distinctBy { it.id }


    /**
     * コンパニオンオブジェクト
     */

    companion object {
        private const val TAG = "UsbHost"
        private const val STOP_GRACE_MS = 100L
        private const val STOP_JOIN_MS = 1000L

        val lock = Any()

        // Closes a descriptor detached from its ParcelFileDescriptor.
        fun release(fd: Int, tag: String) {
            try {
                ParcelFileDescriptor.adoptFd(fd).close()
            } catch (t: Throwable) {
                Log.e(TAG, "$tag: failed to release fd $fd: $t")
            }
        }
    }
}
