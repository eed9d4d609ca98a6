// Stand-in for the device camera (CameraX: ProcessCameraProvider, Preview/PreviewView, ImageCapture,
// ImageAnalysis) under Robolectric, which has no camera. Test sources only (pom.xml test-compile).
//
// The shadows below are registered for every test in src/test/resources/robolectric.properties, so the
// app's own CameraX code runs unchanged:
//  - ProcessCameraProvider.getInstance(context) completes at once; bindToLifecycle(...) keeps the use
//    cases and returns a Camera whose controls do nothing; unbind/unbindAll release them.
//  - ImageCapture.takePicture(OutputFileOptions, executor, OnImageSavedCallback) writes the picture
//    FakeCamera.picture (stubs/camera.jpg, a 320x240 JPEG: green leaves with three reddish bunches, each one
//    32x32 cell of the 640x640 detector input) to
//    the options' file or stream; takePicture(executor, OnImageCapturedCallback) hands it as a JPEG
//    ImageProxy (imageProxy.toBitmap() works). Callbacks run on the app's executor.
//  - ImageAnalysis.setAnalyzer(executor, analyzer): while bound, the analyzer gets a frame of the same
//    picture (JPEG ImageProxy); the next frame comes frameIntervalMs after the app closes the last one.
// Test API: FakeCamera.picture / rotationDegrees to change what the camera sees, FakeCamera.captures
// (pictures taken), FakeCamera.bound (use cases bound now). Use @GraphicsMode(NATIVE) when the test
// needs the picture's real pixels (otherwise Robolectric's bitmaps keep only the size).
package com.smart.harvestingapp.testing

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

object FakeCamera {
    /** What the camera sees: every capture and analysis frame carries this picture. */
    @Volatile var picture: File = File("stubs/camera.jpg")
    @Volatile var rotationDegrees: Int = 0
    @Volatile var frameIntervalMs: Long = 200
    /** Pictures taken through ImageCapture.takePicture. */
    @Volatile var captures: Int = 0
    /** Use cases the app has bound and not yet unbound. */
    val bound = CopyOnWriteArrayList<UseCase>()

    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "fake-camera").apply { isDaemon = true } }

    fun frame(onClose: () -> Unit = {}): ImageProxy = FakeImageProxy(picture.readBytes(), rotationDegrees, onClose)

    internal fun startFrames(analysis: ImageAnalysis) {
        val shadow = Shadow.extract<ShadowImageAnalysis>(analysis)
        val executor = shadow.executor ?: return
        val analyzer = shadow.analyzer ?: return
        if (analysis !in bound || shadow.frameOpen) return
        shadow.frameOpen = true
        val proxy = frame {
            shadow.frameOpen = false
            timer.schedule({ startFrames(analysis) }, frameIntervalMs, TimeUnit.MILLISECONDS)
        }
        runCatching { executor.execute { analyzer.analyze(proxy) } }.onFailure { shadow.frameOpen = false }
    }

    internal fun unbind(useCases: Collection<UseCase>) {
        bound.removeAll(useCases.toSet())
    }
}

private class FakeImageProxy(
    private val jpeg: ByteArray,
    private val rotation: Int,
    private val onClose: () -> Unit,
) : ImageProxy {
    private val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, it) }
    private var crop = Rect(0, 0, bounds.outWidth, bounds.outHeight)
    private var closed = false
    private val takenAt = System.nanoTime()

    override fun close() {
        if (!closed) { closed = true; onClose() }
    }
    override fun getCropRect(): Rect = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, bounds.outWidth, bounds.outHeight) }
    override fun getFormat(): Int = ImageFormat.JPEG
    override fun getHeight(): Int = bounds.outHeight
    override fun getWidth(): Int = bounds.outWidth
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    })
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = takenAt
        override fun getRotationDegrees(): Int = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) { exifBuilder.setOrientationDegrees(rotation) }
    }
    override fun getImage(): Image? = null
}

/** An object of an interface whose methods do nothing: futures complete, other interfaces nest. */
@Suppress("UNCHECKED_CAST")
private fun <T> inert(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, args ->
    when {
        m.name == "equals" -> proxy === args?.get(0)
        m.name == "hashCode" -> System.identityHashCode(proxy)
        m.name == "toString" -> "Fake" + type.simpleName
        m.returnType == ListenableFuture::class.java -> Futures.immediateFuture(null)
        m.returnType.isInterface -> inert(m.returnType)
        m.returnType.isPrimitive && m.returnType != Void.TYPE -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.returnType, 1), 0)
        else -> null
    }
} as T

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider::class.java, "sAppInstance"))
}

@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filter { it !in FakeCamera.bound }.forEach { FakeCamera.bound += it }
        useCases.filterIsInstance<ImageAnalysis>().forEach(FakeCamera::startFrames)
        return inert(Camera::class.java)
    }

    @Implementation
    fun unbind(vararg useCases: UseCase) = FakeCamera.unbind(useCases.toList())

    @Implementation
    fun unbindAll() = FakeCamera.unbind(FakeCamera.bound.toList())

    @Implementation
    fun isBound(useCase: UseCase): Boolean = useCase in FakeCamera.bound

    companion object {
        @Resetter
        @JvmStatic
        fun reset() = FakeCamera.bound.clear()
    }
}

@Implements(value = ImageCapture::class, isInAndroidSdk = false)
class ShadowImageCapture {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        FakeCamera.captures++
        executor.execute { callback.onCaptureSuccess(FakeCamera.frame()) }
    }

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        FakeCamera.captures++
        val bytes = FakeCamera.picture.readBytes()
        val file = options.file
        if (file != null) file.writeBytes(bytes) else options.outputStream?.write(bytes)
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(file?.let(Uri::fromFile), ImageFormat.JPEG)) }
    }
}

@Implements(value = ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @RealObject lateinit var realAnalysis: ImageAnalysis
    @Volatile var executor: Executor? = null
    @Volatile var analyzer: ImageAnalysis.Analyzer? = null
    @Volatile var frameOpen = false

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
        FakeCamera.startFrames(realAnalysis)
    }

    @Implementation
    fun clearAnalyzer() {
        analyzer = null
    }
}
