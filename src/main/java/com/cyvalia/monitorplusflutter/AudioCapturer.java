/*
 * Captures audio from the best-ranked input device and hands each chunk to every registered
 * AudioSink. selectDevice ranks input devices by preferredTypes. The device callbacks, which run
 * on their own HandlerThread, and setPaused replace selectedDevice under lock; the capture thread
 * sees the change on its next pass and reopens its AudioRecord. While paused, the thread stops
 * using AudioRecord: it takes the format from uacGetAudioProfile and pulls data through
 * uacRetrieveAudioData, and uacAudioDataReceived delivers byte arrays to the same receivers. stop
 * does nothing unless start has created a capture thread; otherwise it raises stopRequested and
 * waits up to one second for the thread to signal stopCondition.
 */
package com.cyvalia.monitorplusflutter;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public final class AudioCapturer extends AudioDeviceCallback {
    // Audio sources tried in this order when creating an AudioRecord
    public static final int[] audioSources = {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.DEFAULT
    };
    public final String tag = "AudioCapturer";
    // Accepted input device types, most preferred first
    public final Integer[] preferredTypes = {
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BUILTIN_MIC
    };
    public final AudioManager audioManager;
    /**
     * After construction it is written only under lock, by the device callbacks, setPaused and the
     * capture thread's UAC fallback. Null means there is no usable device or the capturer is
     * paused.
     */
    public AudioDeviceInfo selectedDevice;
    /**
     * Held by the capture thread around each state check, each UAC read and each delivery to
     * receivers. The device callbacks, setPaused and stop also hold it when they change shared
     * state.
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled by the capture thread on the pass where it sees stopRequested. Waiting on it
     * releases lock, which lets that thread take the lock.
     */
    public final Condition stopCondition = lock.newCondition();
    /**
     * Copy-on-write, so receivers can be added or removed while a delivery loop iterates its
     * snapshot, without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<AudioSink> receivers = new CopyOnWriteArrayList<>();
    /**
     * Device add and remove callbacks run on this thread through callbackHandler.
     */
    public final HandlerThread callbackThread;
    public final Handler callbackHandler;
    /**
     * When true, data comes from the UAC native calls instead of AudioRecord, and the device
     * callbacks do nothing. The capture thread sets it back to false if no usable UAC profile is
     * returned.
     */
    public boolean paused;
    public boolean stopRequested;
    /**
     * Format handed to receivers with each buffer. It is null until the capture thread builds it
     * from the device or the UAC profile, and uacAudioDataReceived drops data while it is null.
     */
    public AudioSink.AudioFormatInfo currentConfig;
    /**
     * Non-null exactly while capturing. start replaces it, and stop clears it after releasing its
     * recorder.
     */
    public AudioCaptureThread captureThread;

    /**
     * The handler thread must be running before registration. The initial device is chosen before
     * the callback is registered, so no callback can overwrite it first.
     */
    public AudioCapturer(AudioManager _audioManager) {
        super();
        this.audioManager = _audioManager;

        // Initialize AudioDeviceCallback related variables
        callbackThread = new HandlerThread("AudioDeviceCallback");
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());

        selectedDevice = selectDevice();

        audioManager.registerAudioDeviceCallback(this, callbackHandler);
    }

    /**
     * Returns the most preferred input source device, or logs an error and returns null when none
     * matches. Example: with a built-in mic (index 7) and a USB device (index 0) attached, the
     * ascending sort puts the USB device first. It queries AudioManager and takes no lock, so the
     * callers run it before locking.
     */
    public final AudioDeviceInfo selectDevice() {

        // First, get all input audio devices (AudioRecord)
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

        // Find all the suitable devices and rank them appropriately
        List<AudioDeviceInfo> suitableDevices = Arrays.stream(devices).filter(x -> {
            return x.isSource() && Arrays.stream(preferredTypes).anyMatch(y -> y == x.getType());
        }).collect(Collectors.toList());
        suitableDevices.sort(new Comparator<AudioDeviceInfo>() {
            @Override
            public int compare(AudioDeviceInfo o1, AudioDeviceInfo o2) {
                // Each device's rank is the first index of its type in preferredTypes. The value
                // -1 arises only for types absent from the array, and the filter above has already
                // removed those.
                Integer o1_val = null, o2_val = null;
                for (int i = 0; i < preferredTypes.length; i++) {
                    if (preferredTypes[i] == o1.getType()) {
                        o1_val = i;
                        break;
                    }
                }
                if (o1_val == null) o1_val = -1;

                for (int i = 0; i < preferredTypes.length; i++) {
                    if (preferredTypes[i] == o2.getType()) {
                        o2_val = i;
                        break;
                    }
                }
                if (o2_val == null) o2_val = -1;

                return Integer.compare(o1_val, o2_val);
            }
        });

        if (suitableDevices.isEmpty()) {
            Log.e(tag, "Could not find a suitable audio device!");
            return null;
        }

        return suitableDevices.get(0);

    }

    public final AudioSink.AudioFormatInfo getCurrentConfig() {
        return this.currentConfig;
    }

    public final boolean isCapturing() {
        return this.captureThread != null;
    }

    public final void addReceiver(AudioSink receiver) {
        this.receivers.add(receiver);
    }

    /**
     * Re-ranks all inputs rather than inspecting addedDevices, so a new device is adopted only if
     * it outranks the current one. The capture thread reopens its recorder when it sees the
     * swapped reference.
     */
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        if (paused) return;
        ReentrantLock lock = this.lock;
        AudioDeviceInfo selectedDevice = selectDevice();
        lock.lock();

        try {
            if (!Objects.equals(selectedDevice, this.selectedDevice)) {
                this.selectedDevice = selectedDevice;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses the same re-ranking as on add. If the selected device is gone, the next best replaces
     * it; if there is none, null replaces it and the capture thread polls in 10 ms sleeps.
     */
    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        if (paused) return;
        ReentrantLock lock = this.lock;
        AudioDeviceInfo selectedDevice = selectDevice();
        lock.lock();

        try {
            if (!Objects.equals(selectedDevice, this.selectedDevice)) {
                this.selectedDevice = selectedDevice;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Entering paused mode clears selectedDevice, and leaving it reselects the best device. The
     * capture thread, not this method, tears down or reopens the recorder once it sees paused
     * differ from its last value.
     */
    public final void setPaused(boolean paused) {
        ReentrantLock lock = this.lock;
        lock.lock();

        try {
            this.paused = paused;
            if (paused) {
                this.selectedDevice = null;
            } else {
                this.selectedDevice = selectDevice();
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Stops any running thread first. It declines to start only when there is neither a device nor
     * paused mode. Resetting currentConfig to null means that, when starting paused, the thread's
     * first pass sees paused with no config and queries the UAC profile.
     */
    public final void start() {
        if (this.captureThread != null) {
            this.stop();
        }

        if (selectedDevice == null && !paused) {
            return;
        }

        this.currentConfig = null;
        this.stopRequested = false;
        this.captureThread = new AudioCaptureThread();
        this.captureThread.start();
    }

    /**
     * The wait ends either on the thread's signal or on the 1000 ms timeout, for example when the
     * thread has already left its loop. An interrupt is rethrown unchecked through sneakyThrow.
     * Afterwards the recorder is released and the thread and config are cleared, whether or not
     * the signal arrived.
     */
    public final void stop() {
        AudioCaptureThread thread = this.captureThread;
        if (thread == null) {
            return;
        } else {
            ReentrantLock lock = this.lock;
            lock.lock();

            try {
                this.stopRequested = true;
                this.stopCondition.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            } finally {
                lock.unlock();
            }

            this.captureThread.releaseRecorder();
            this.captureThread = null;

            this.currentConfig = null;
        }
    }

    public final void removeReceiver(AudioSink receiver) {
        this.receivers.remove(receiver);
    }

    /**
     * Wraps the array without copying it, in little-endian order, and passes that one buffer to
     * every receiver. Arrays arriving while currentConfig is null are dropped. A receiver that
     * throws is logged with its stack trace, and the remaining receivers still get the data.
     */
    public final void uacAudioDataReceived(byte[] bytes, long timestamp) {
        AudioSink.AudioFormatInfo _currentConfig = this.currentConfig;

        if (_currentConfig != null) {

            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

            Iterator it = this.receivers.iterator();
            while (it.hasNext()) {
                AudioSink next = (AudioSink) it.next();
                try {
                    next.process(byteBuffer, timestamp, this.currentConfig);
                } catch (Exception e) {
                    StringWriter stackTrace = new StringWriter();
                    e.printStackTrace(new PrintWriter(stackTrace));
                    Log.e(this.tag, "Failed to parse audio data: " + e + '\n' + stackTrace);
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Owns the AudioRecord and the buffer it reads into. Only run and openRecorder replace them,
     * while stop calls releaseRecorder from another thread.
     */
    public final class AudioCaptureThread extends Thread {
        /**
         * openRecorder replaces this with a direct buffer sized to one read: 1024 bytes for mono,
         * 2048 for stereo.
         */
        public ByteBuffer buffer = ByteBuffer.allocate(32);
        public AudioRecord audioRecord;
        public long lastTimestamp;

        /**
         * Returns microseconds from System.nanoTime, clamped so the result is never below
         * lastTimestamp. With now 900 and last 1000, (1000 - 900) + 900 gives 1000.
         */
        public final long getTimestamp() {
            long nowVal = System.nanoTime() / 1000;
            if (nowVal < this.lastTimestamp) {
                nowVal = (this.lastTimestamp - nowVal) + nowVal;
            }
            return nowVal;
        }

        /**
         * Replaces any existing recorder with a new 44100 Hz 16-bit PCM one. It tries each
         * audioSources entry until one reaches STATE_INITIALIZED, and throws if none does.
         */
        public final void openRecorder(boolean stereo) throws Exception {
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord != null) {

                if (audioRecord != null) {
                    audioRecord.stop();
                }

                AudioRecord ar = this.audioRecord;
                if (ar != null) {
                    ar.release();
                }

                this.audioRecord = null;
            }

            int numAudioChannels = stereo ? 2 : 1;
            int minBufferSize = AudioRecord.getMinBufferSize(44100, stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // Mono gives bufferSize 1024 and 1024*25*1 = 25600 bytes; stereo gives 2048 and
            // 2048*25*2 = 102400. A larger platform minimum raises it: a mono minimum of 30000
            // gives (29 + 1) * 2048 = 61440.
            int bufferSize = numAudioChannels * 1024;
            int bufferSizeInBytes = bufferSize *25 * numAudioChannels;

            if (bufferSizeInBytes < minBufferSize) {
                bufferSizeInBytes = ((minBufferSize / bufferSize) + 1) * 1024 * 2;
            }
            for (int audioSource : AudioCapturer.audioSources) {

                try {
                    AudioRecord temp = new AudioRecord(audioSource, 44100, stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
                    this.audioRecord = temp;
                    // A constructor that returns without throwing can still leave the recorder
                    // uninitialized. The state is checked here, and the instance is released
                    // before the next source is tried.
                    if (temp.getState() != AudioRecord.STATE_INITIALIZED) {
                        Log.e(AudioCapturer.this.tag, "State of AudioRecord is not initialized: " + this.audioRecord.getState());
                        this.audioRecord.release();
                        this.audioRecord = null;
                    }
                } catch (Exception e2) {
                    Log.e(AudioCapturer.this.tag, "Failed to create AudioRecord: " + e2);
                    this.audioRecord = null;
                }
                if (this.audioRecord != null) {
                    break;
                }

            }

            if (this.audioRecord == null) {
                throw new Exception("Failed to create audio recorder");
            }

            // AudioRecord.read(ByteBuffer, int) requires a direct buffer, so allocate cannot be
            // used here.
            this.buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());

            AudioRecord ar = this.audioRecord;
            if (ar != null) {
                // Bound to the selected input, not the platform's default one
                ar.setPreferredDevice(AudioCapturer.this.selectedDevice);
                ar.startRecording();
            }
        }

        /**
         * Called by stop after its wait; it releases the recorder but leaves audioRecord set.
         */
        public final void releaseRecorder() {
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord != null) {
                audioRecord.release();
            }
        }

        /**
         * On each pass it first, under lock, refreshes the stop and pause flags and handles pause
         * changes and device swaps. Then, outside that lock, it pulls UAC data, idles, or reads
         * and delivers one buffer. Finally it sleeps 1 ms and signals stop if asked.
         */
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            // Device whose recorder is open. Comparing it with selectedDevice on each pass is how
            // a swap is detected.
            AudioDeviceInfo nullableDevice = AudioCapturer.this.selectedDevice;
            // Starting from the current flag means no transition is seen on the first pass. A
            // paused start is caught instead by the null-config test below.
            boolean lastPausedState = AudioCapturer.this.paused;
            int bufferSizePerReading = 1024;
            boolean stopRequested = AudioCapturer.this.stopRequested;
            int numBytesRead = 0;

            if (nullableDevice != null) {
                AudioCapturer.this.currentConfig = new AudioSink.AudioFormatInfo(nullableDevice);
            }
            while (!stopRequested) {
                ReentrantLock lock = AudioCapturer.this.lock;
                lock.lock();
                try {
                    stopRequested = AudioCapturer.this.stopRequested;
                    boolean pausedState = AudioCapturer.this.paused;
                    numBytesRead = 0;
                    // Taken on a pause change, or when paused without a config, such as the first
                    // pass after a paused start. In either direction the AudioRecord is torn down
                    // here, because the data source changes.
                    if (lastPausedState != pausedState || (lastPausedState && AudioCapturer.this.getCurrentConfig() == null)) {
                        AudioRecord ar = this.audioRecord;
                        if (ar != null) {
                            ar.stop();
                        }

                        ar = this.audioRecord;
                        if (ar != null) {
                            ar.release();
                        }

                        this.audioRecord = null;

                        if (AudioCapturer.this.paused) {
                            // Do not care about device capabilities or availabilities, acquire data from UAC.
                            int[] audioProfile = AudioCapturer.this.uacGetAudioProfile();
                            // Only a three-element profile is accepted. Any other result drops
                            // back to AudioRecord capture by clearing paused and reselecting a
                            // device, which the block below then opens.
                            if (audioProfile != null && audioProfile.length == 3) {
                                AudioCapturer.this.currentConfig = new AudioSink.AudioFormatInfo(audioProfile[0], audioProfile[1], audioProfile[2]);
                            } else {
                                AudioCapturer.this.paused = false;
                                AudioCapturer.this.selectedDevice = AudioCapturer.this.selectDevice();
                            }
                        }
                    }
                    // Re-read here because the UAC fallback above may have cleared paused.
                    lastPausedState = AudioCapturer.this.paused;
                    if (!lastPausedState) {

                        // A null recorder covers both the first pass and the pass after leaving
                        // pause.
                        if (this.audioRecord == null || !Objects.equals(nullableDevice, AudioCapturer.this.selectedDevice)) {

                            nullableDevice = AudioCapturer.this.selectedDevice;

                            if (nullableDevice != null) {
                                // Update configuration, device has been swapped out while running
                                AudioCapturer.this.currentConfig = new AudioSink.AudioFormatInfo(nullableDevice);

                                // Stereo is used only when the device lists a channel count of
                                // exactly 2; otherwise the recorder is mono.
                                boolean stereo = Arrays.stream(nullableDevice.getChannelCounts()).anyMatch(count -> count == 2);

                                try {
                                    this.openRecorder(stereo);
                                } catch (Exception e) {
                                    Log.e(AudioCapturer.this.tag, "Failed to re-assign recorder: " + e);
                                    // Ends the loop after this pass instead of retrying a device
                                    // that cannot be opened.
                                    stopRequested = true;
                                }

                                // Kept equal to the capacity of the buffer openRecorder just
                                // allocated, so a read cannot exceed it.
                                bufferSizePerReading = (stereo ? 2 : 1) * 1024;
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
                // In paused mode the native call does the reading. It holds lock so it cannot
                // overlap a pause change or a device swap.
                if (lastPausedState) {
                    // Read data from UAC
                    lock.lock();
                    try {
                        AudioCapturer.this.uacRetrieveAudioData();
                    } finally {
                        lock.unlock();
                    }
                } else {
                    // With no device, it polls every 10 ms; continue skips the 1 ms sleep below.
                    if (nullableDevice == null) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e2) {
                        }
                        continue;
                    } else {
                        this.buffer.clear();

                        try {
                            AudioRecord ar = this.audioRecord;
                            if (ar != null) {
                                numBytesRead = ar.read(this.buffer, bufferSizePerReading);
                            }
                        } catch (Exception e) {
                            // The recorder can no longer be read, leave the capture loop
                            break;
                        }

                        // read leaves the buffer position unchanged, so setting position to the
                        // byte count and flipping gives position 0 and limit numBytesRead. Zero or
                        // a negative error code delivers nothing.
                        if (numBytesRead > 0) {
                            this.buffer.position(numBytesRead);
                            this.buffer.flip();

                            // Delivery holds lock so it cannot interleave with a config change. A
                            // slow receiver therefore also delays setPaused, stop and the device
                            // callbacks.
                            lock.lock();
                            try {
                                Iterator it = AudioCapturer.this.receivers.iterator();
                                while (it.hasNext()) {
                                    AudioSink next = (AudioSink) it.next();
                                    try {
                                        // All receivers share this buffer, and getTimestamp is
                                        // evaluated once per receiver.
                                        next.process(this.buffer, this.getTimestamp(), AudioCapturer.this.getCurrentConfig());
                                    } catch (Exception e) {
                                        Log.e(AudioCapturer.this.tag, "Failed to parse audio data: " + e);
                                    }
                                }
                            } finally {
                                lock.unlock();
                            }
                        }

                    }
                }

                try {
                    Thread.sleep(1L);
                } catch (Throwable e) {
                }
                // Signals while holding lock, so stop wakes from await once this pass releases it.
                // The loop then exits on the local flag.
                if (stopRequested) {
                    lock.lock();
                    try {
                        AudioCapturer.this.stopCondition.signalAll();
                    } finally {
                        lock.unlock();
                    }
                }

            }

            // Teardown reached by both loop exits, including the read-failure break. Errors here
            // are logged, not thrown.
            try {
                AudioRecord ar = this.audioRecord;
                if (ar != null) {
                    ar.stop();
                }

                ar = this.audioRecord;
                if (ar != null) {
                    ar.release();
                }
            } catch (Exception e) {
                Log.e(AudioCapturer.this.tag, "Failed to stop audio recorder: " + e);
            }

            this.audioRecord = null;
        }
    }

    /**
     * The result must be exactly three ints, which run passes in order to
     * AudioSink.AudioFormatInfo. Null or any other length makes run leave paused mode.
     */
    public final native int[] uacGetAudioProfile();

    /**
     * run calls this once per paused pass while holding lock, and ignores the returned int.
     */
    public final native int uacRetrieveAudioData();

    public static final Companion Companion = new Companion();

    /**
     * Has no state or members beyond its constructor.
     */
    public static final class Companion {
        public Companion() {
        }
    }
}
