package globus.glmap.core

import globus.glmap.MapPoint
import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(val latitude: Double, val longitude: Double)

fun mapPoint(point: GeoPoint): MapPoint = MapPoint.CreateFromGeoCoordinates(point.latitude, point.longitude)

data class GeoBounds(val min: GeoPoint, val max: GeoPoint)

/** A point on the map view, in pixels. */
data class MapTap(val x: Double, val y: Double)

/** A location with its accuracy in metres. */
data class LocationFix(val point: GeoPoint, val accuracy: Double)
