/*
 * Turns rotation-vector sensor events into a map heading: each event yields an azimuth, and the
 * map orientation is set to 360 minus that azimuth. The result is applied to the map view and
 * mirrored into Compose state.
 */
package com.smart.harvestingapp.ui.home

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableFloatState
import org.osmdroid.views.MapView

class PetaTphSensorListener(
    private val mapView: MapView,
    private val mapRotation: MutableFloatState
) : SensorEventListener {
    /**
     * Reused across events, so no arrays are allocated per event.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // The azimuth in degrees lies in -180..180: 90 gives 270, -90 gives 450 % 360 = 90, and 0
        // gives 0.
        val rot = ((360f - Math.toDegrees(orientation[0].toDouble()).toFloat()) % 360f)
        
        mapView.setMapOrientation(rot)
        
        // Update state so Compose recomposes
        mapRotation.floatValue = rot
        mapView.invalidate()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
