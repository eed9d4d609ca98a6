/*
 * Turns sensor rotation-vector readings into a map heading. The azimuth of each event is inverted,
 * applied to the osmdroid map's orientation and mirrored into Compose state.
 */
package com.smart.harvestingapp.ui.home

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableFloatState
import org.osmdroid.views.MapView

class CekDoketOrientationListener(
    private val mapView: MapView,
    private val mapRotation: MutableFloatState
) : SensorEventListener {
    /**
     * Both buffers are reused for every event. getOrientation fills the three slots with azimuth,
     * pitch and roll.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // orientation[0] is the azimuth in radians, between -π and π, so this gives -180 to 180
        // degrees.
        val rotationDegrees = Math.toDegrees(orientation[0].toDouble()).toFloat()
        // This mirrors the heading into the range 0 to under 360. For example, 90 becomes 270, and
        // -90 becomes 450 % 360 = 90.
        val mapRotationValue = (360 - rotationDegrees) % 360f
        mapView.setMapOrientation(mapRotationValue)
        cekDoketScreenContentSetMapRotation(mapRotation, mapRotationValue)
        mapView.invalidate()
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
