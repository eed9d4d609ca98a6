/*
 * Loads an ONNX detection model from the app's files directory and counts fruit in camera bitmaps.
 * detectFruits scales a frame to 640x640 and packs normalised RGB into a CHW float tensor. It runs
 * the session and passes the first output to parseFruitDetections, which picks a decoder by
 * comparing the matrix dimensions; the resulting boxes then go through greedy NMS. The session is
 * shared state: initializeSession, detectFruits and close each lock on the detector, so a reload
 * cannot close a session while inference is using it. The constructor tries one load, and while
 * the file is absent inference returns an empty result until initializeSession succeeds.
 */
package com.smart.harvestingapp.ui.panen

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.FloatBuffer
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FruitDetector(private val context: Context) {

    /**
     * Stays null until the model file loads, and while it is null detectFruits returns a count of
     * 0.
     */
    private var session: OrtSession? = null
    /**
     * Shared runtime environment used for sessions and input tensors; it is released in close().
     */
    private val env = OrtEnvironment.getEnvironment()

    init {
        // Load failures are logged and swallowed here, so construction never throws and only
        // leaves session null.
        initializeSession()
    }

    fun isModelInitialized(): Boolean = session != null

    @Synchronized
    fun initializeSession(forceReload: Boolean = false): Boolean {
        // Without forceReload an existing session is reused and reported as loaded.
        if (!forceReload && session != null) return true
        // On reload the old session is closed first; a close error is only logged, and the field
        // is still cleared so the new load proceeds.
        if (forceReload && session != null) {
            try {
                session?.close()
            } catch (e: Exception) {
                Log.e("FruitDetector", "Error closing old ONNX session during reload", e)
            }
            session = null
        }
        return try {
            val modelsDir = java.io.File(context.filesDir, "models")
            val file = java.io.File(modelsDir, "model_detect.onnx")
            if (file.exists()) {
                // The whole model is read into memory and the session is built from the bytes.
                val bytes = file.readBytes()
                session = env.createSession(bytes)
                Log.d("FruitDetector", "ONNX model loaded successfully from filesDir. Size: ${bytes.size} bytes.")
                
                // Debug Model Inputs and Outputs parameters to match dimensions
                session?.let { s ->
                    s.inputInfo.forEach { (name, info) ->
                        Log.d("FruitDetector", "Model Input -> Name: $name, Info: $info")
                    }
                    s.outputInfo.forEach { (name, info) ->
                        Log.d("FruitDetector", "Model Output -> Name: $name, Info: $info")
                    }
                }
                // True only when a session was actually created.
                true
            } else {
                Log.d("FruitDetector", "ONNX model file not found in filesDir at startup.")
                false
            }
        } catch (e: Exception) {
            Log.e("FruitDetector", "Failed to initialize ONNX session from filesDir", e)
            false
        }
    }

    /**
     * Runs ONNX Runtime inference over a bitmap frame.
     * Returns the bounding box detections left after NMS.
     */
    suspend fun detectFruits(bitmap: Bitmap, confidenceThreshold: Float = 0.35f): FruitDetectionResult = withContext(Dispatchers.Default) { synchronized(this@FruitDetector) {
        // Inference holds the detector's lock, so a reload or close waits until it ends before
        // closing the session read here.
        val currentSession = session ?: run {
            // Returns an empty result straight out of the withContext block, skipping the lock's
            // remaining work.
            Log.e("FruitDetector", "ONNX Session is null, cannot perform inference.")
            return@withContext FruitDetectionResult(0, emptyList())
        }

        try {
            // This size must match the 640f divisors the parsers use to normalise box coordinates.
            val inputWidth = 640
            val inputHeight = 640

            // Resize the frame to the model input size
            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, inputWidth, inputHeight, true)

            // Batch of one, three channels, then height and width (NCHW).
            val shape = longArrayOf(1, 3, inputHeight.toLong(), inputWidth.toLong())
            // Writes below use absolute put(index, value), which fills the planes in any order
            // without moving the buffer position.
            val floatBuffer = FloatBuffer.allocate(1 * 3 * inputHeight * inputWidth)
            val intValues = IntArray(inputWidth * inputHeight)
            // Pixels arrive as packed ARGB ints in row-major order; alpha is ignored below.
            resizedBitmap.getPixels(intValues, 0, resizedBitmap.width, 0, 0, resizedBitmap.width, resizedBitmap.height)

            for (i in 0 until inputWidth * inputHeight) {
                val pixelVal = intValues[i]
                // For example, pixel 0xFF804020 gives red 128/255 ≈ 0.502, green 64/255 ≈ 0.251
                // and blue 32/255 ≈ 0.125.
                val red = ((pixelVal shr 16) and 0xFF) / 255.0f
                val green = ((pixelVal shr 8) and 0xFF) / 255.0f
                val blue = (pixelVal and 0xFF) / 255.0f
                
                // Put normalized RGB values at appropriate channel offsets (CHW layout)
                floatBuffer.put(i, red)
                // With 640x640 each plane holds 409600 floats, so pixel i's green lands at i +
                // 409600 and its blue at i + 819200.
                floatBuffer.put(i + inputWidth * inputHeight, green)
                floatBuffer.put(i + inputWidth * 2 * inputHeight, blue)
            }
            // Ensures the tensor reads the buffer from position 0.
            floatBuffer.rewind()

            // Only the first declared input is fed, so the model is expected to take a single
            // image input.
            val inputName = currentSession.inputNames.iterator().next()
            // use closes the input tensor once run returns.
            OnnxTensor.createTensor(env, floatBuffer, shape).use { tensor ->
                val results = currentSession.run(mapOf(inputName to tensor))
                // Parsing happens inside this block, so the result set stays open while the output
                // is read.
                results.use { res ->
                    val outputEntry = res.firstOrNull()
                    val outputValue = outputEntry?.value
                    
                    // Any non-tensor output becomes null, which the parser turns into an empty
                    // list.
                    val rawOutput = when (outputValue) {
                        is OnnxTensor -> outputValue.value
                        else -> null
                    }
                    
                    val parsedList = parseFruitDetections(rawOutput, confidenceThreshold)
                    
                    // Apply IoU Non-Maximum Suppression (NMS) with a 0.45 threshold
                    val nmsList = applyNMS(parsedList, iouThreshold = 0.45f)
                    
                    Log.d("FruitDetector", "Detected fruit count (post-NMS): ${nmsList.size}")
                    // The count is always the size of the post-NMS list.
                    FruitDetectionResult(nmsList.size, nmsList)
                }
            }
        } catch (e: Exception) {
            // Any failure in preprocessing, inference or parsing yields an empty result instead of
            // an exception.
            Log.e("FruitDetector", "Error during ONNX inference", e)
            FruitDetectionResult(0, emptyList())
        }
    } }

    /**
     * Runs inference and returns the detected fruit count.
     */
    suspend fun detectFruitCount(bitmap: Bitmap, confidenceThreshold: Float = 0.35f): Int {
        // Same lock, preprocessing and NMS as detectFruits; only the count is kept.
        val result = detectFruits(bitmap, confidenceThreshold)
        return result.count
    }

    /**
     * Accepts a batched 3D float matrix or a flat score array; every other shape gives an empty
     * list.
     */
    private fun parseFruitDetections(outputValue: Any?, confidenceThreshold: Float): List<FruitDetection> {
        if (outputValue == null) return emptyList()

        // Handle batched 3D output of shape: Array(batch) -> Array(rows) -> FloatArray(cols)
        if (outputValue is Array<*> && outputValue.isNotEmpty() && outputValue[0] is Array<*>) {
            try {
                @Suppress("UNCHECKED_CAST")
                val batchMatrix = outputValue[0] as? Array<*>
                // Only batch 0 is decoded, and only when its rows are FloatArrays.
                if (batchMatrix != null && batchMatrix.isNotEmpty() && batchMatrix[0] is FloatArray) {
                    @Suppress("UNCHECKED_CAST")
                    val matrix = batchMatrix as Array<FloatArray>
                    val rows = matrix.size
                    val cols = matrix[0].size
                    
                    // For example, [5][8400] has rows < cols and goes to parseYOLOv8, while
                    // [25200][6] goes to parseYOLOv5; a square matrix also goes to parseYOLOv5.
                    return if (rows < cols) {
                        Log.d("FruitDetector", "Parsing as YOLOv8 layout: [${rows}][${cols}]")
                        parseYOLOv8(matrix, confidenceThreshold)
                    } else {
                        Log.d("FruitDetector", "Parsing as YOLOv5 layout: [${rows}][${cols}]")
                        parseYOLOv5(matrix, confidenceThreshold)
                    }
                }
            } catch (e: Exception) {
                // After a parse failure the FloatArray check below fails too, so a warning is
                // logged and the list is empty.
                Log.e("FruitDetector", "Failed to parse 3D output matrix", e)
            }
        }

        // Handle a flat array of confidence scores
        if (outputValue is FloatArray) {
            // Each score at or above the threshold becomes a zero-area box; such boxes get IoU 0
            // from calculateIoU, so NMS keeps every one of them.
            val detections = mutableListOf<FruitDetection>()
            for (conf in outputValue) {
                if (conf >= confidenceThreshold) {
                    detections.add(
                        FruitDetection(
                            left = 0f,
                            top = 0f,
                            right = 0f,
                            bottom = 0f,
                            confidence = conf
                        )
                    )
                }
            }
            return detections
        }

        Log.w("FruitDetector", "Unknown output structure: ${outputValue.javaClass.name}")
        return emptyList()
    }

    /**
     * Rows are attributes and columns are candidates: rows 0–3 give centre and size in input
     * pixels, row 4 the score, and any further rows are ignored.
     */
    private fun parseYOLOv8(matrix: Array<FloatArray>, confidenceThreshold: Float): List<FruitDetection> {
        val detections = mutableListOf<FruitDetection>()
        val rows = matrix.size
        val numAnchors = matrix[0].size
        // Fewer than five rows cannot hold a box plus score, so nothing is returned.
        if (rows < 5) return detections

        val cxRow = matrix[0]
        val cyRow = matrix[1]
        val wRow = matrix[2]
        val hRow = matrix[3]
        val confRow = matrix[4]

        // Tracks the largest raw score for the log line only.
        var debugMaxConf = -999f
        for (i in 0 until numAnchors) {
            val conf = confRow[i]
            if (conf > debugMaxConf) debugMaxConf = conf

            // Raw logits outside [0, 1] are mapped through a sigmoid
            val finalConf = if (conf in 0.0f..1.0f) conf else 1f / (exp(-conf.toDouble()).toFloat() + 1f)

            // A score of 2.0 lies outside [0, 1] and becomes 1/(e^-2 + 1) ≈ 0.881, passing the
            // 0.35 default; -1.0 becomes ≈ 0.269 and is dropped.
            if (finalConf >= confidenceThreshold) {
                val w = wRow[i]
                val h = hRow[i]
                // Written as a negation so that NaN sizes are rejected as well.
                if (!(w >= 15f && h >= 15f)) continue // Filter out extremely small boxes

                // For cx = 320 and w = 64, left = (320 − 32)/640 = 0.45 and right = 0.55; edges
                // past the frame are clamped to 0 or 1.
                val cx = cxRow[i]
                val cy = cyRow[i]

                // Normalize coordinates to [0, 1] range based on 640x640 input resolution
                val left = ((cx - w / 2f) / 640f).coerceIn(0f, 1f)
                val top = ((cy - h / 2f) / 640f).coerceIn(0f, 1f)
                val right = ((cx + w / 2f) / 640f).coerceIn(0f, 1f)
                val bottom = ((cy + h / 2f) / 640f).coerceIn(0f, 1f)

                // Skip tiny boxes stuck at the top-left corner of the frame
                if (left == 0f && top == 0f && right <= 0.05f && bottom <= 0.05f) continue

                detections.add(
                    FruitDetection(
                        left = left,
                        top = top,
                        right = right,
                        bottom = bottom,
                        confidence = finalConf
                    )
                )
            }
        }
        Log.d("FruitDetector", "Max raw confidence: $debugMaxConf. Detections passing threshold: ${detections.size}")
        return detections
    }

    /**
     * Each row is one candidate laid out as cx, cy, w, h, objectness, then class scores; rows
     * shorter than six are skipped.
     */
    private fun parseYOLOv5(matrix: Array<FloatArray>, confidenceThreshold: Float): List<FruitDetection> {
        val detections = mutableListOf<FruitDetection>()
        val rows = matrix.size
        for (i in 0 until rows) {
            val row = matrix[i]
            if (row.size >= 6) {
                val objConf = row[4]
                val classConf = row[5]
                // No sigmoid is applied here: objectness 0.9 × class 0.5 = 0.45 passes 0.35, while
                // 0.6 × 0.5 = 0.3 is dropped.
                val finalConf = objConf * classConf
                if (finalConf >= confidenceThreshold) {
                    val w = row[2]
                    val h = row[3]
                    if (!(w >= 15f && h >= 15f)) continue // Filter out extremely small boxes

                    val cx = row[0]
                    val cy = row[1]
                    val left = ((cx - w / 2f) / 640f).coerceIn(0f, 1f)
                    val top = ((cy - h / 2f) / 640f).coerceIn(0f, 1f)
                    val right = ((cx + w / 2f) / 640f).coerceIn(0f, 1f)
                    val bottom = ((cy + h / 2f) / 640f).coerceIn(0f, 1f)

                    // Skip tiny boxes stuck at the top-left corner of the frame
                    if (left == 0f && top == 0f && right <= 0.05f && bottom <= 0.05f) continue

                    detections.add(
                        FruitDetection(
                            left = left,
                            top = top,
                            right = right,
                            bottom = bottom,
                            confidence = finalConf
                        )
                    )
                }
            }
        }
        return detections
    }

    /**
     * Performs Non-Maximum Suppression (NMS) to drop overlapping detections,
     * keeping the most confident one of each overlapping group.
     */
    private fun applyNMS(detections: List<FruitDetection>, iouThreshold: Float): List<FruitDetection> {
        // Kept boxes are tried strongest first, so within an overlapping group the highest score
        // wins; the sort is stable, so equal scores keep parse order.
        val sortedDetections = detections.sortedByDescending { it.confidence }
        val nmsList = mutableListOf<FruitDetection>()

        for (detectionA in sortedDetections) {
            var shouldKeep = true
            for (detectionB in nmsList) {
                val iou = calculateIoU(detectionA, detectionB)
                // The comparison is strict, so a pair with IoU exactly at the threshold both
                // survive.
                if (iou > iouThreshold) {
                    shouldKeep = false
                    break
                }
            }
            if (shouldKeep) {
                nmsList.add(detectionA)
            }
        }
        return nmsList
    }

    /**
     * For A (0,0,0.4,0.4) and B (0.2,0.2,0.6,0.6) the overlap is 0.04, the union is 0.16 + 0.16 −
     * 0.04 = 0.28, and the IoU is ≈ 0.143.
     */
    private fun calculateIoU(boxA: FruitDetection, boxB: FruitDetection): Float {
        val xA = maxOf(boxA.left, boxB.left)
        val yA = maxOf(boxA.top, boxB.top)
        val xB = minOf(boxA.right, boxB.right)
        val yB = minOf(boxA.bottom, boxB.bottom)

        val interArea = maxOf(0f, xB - xA) * maxOf(0f, yB - yA)
        val areaA = (boxA.right - boxA.left) * (boxA.bottom - boxA.top)
        val areaB = (boxB.right - boxB.left) * (boxB.bottom - boxB.top)

        val unionArea = areaA + areaB - interArea
        // Degenerate boxes with no area return 0 instead of dividing by zero.
        return if (unionArea <= 0f) 0f else interArea / unionArea
    }

    /**
     * Takes the detector lock, so it waits for any running inference; if closing the session
     * throws, env.close is skipped and the error is logged.
     */
    @Synchronized
    fun close() {
        try {
            session?.close()
            env.close()
        } catch (e: Exception) {
            Log.e("FruitDetector", "Error closing ONNX session", e)
        }
    }
}

/** One detected bunch: box edges normalised to 0..1 of the model input, and its score. */
data class FruitDetection(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val confidence: Float,
)

/**
 * count is built equal to detections.size in detectFruits.
 */
data class FruitDetectionResult(
    val count: Int,
    val detections: List<FruitDetection>,
)
