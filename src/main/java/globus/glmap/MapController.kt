/*
 * The surface that platform map views implement: moving the camera and reading its state,
 * animating changes made inside a block, and factories that each place one kind of drawable and
 * return an object that controls it. There are also raster tile templates, and vector layers
 * refreshed by a suspending update whose UpdateResult says whether the new content was applied.
 */
package globus.glmap

import globus.glmap.core.GeoPoint

/** What [GLMap] hands to its caller: the camera, the map state and every drawable placed on the map. */
public abstract class MapController {
    public abstract fun move(camera: Camera)

    public abstract fun state(): MapState

    public abstract fun animate(duration: Double, block: () -> Unit): MapAnimation

    public abstract fun addImage(image: SvgImage, position: GeoPoint): MapImage

    public abstract fun addImageGroup(variants: List<SvgImage>): MapImageGroup

    public abstract fun addBalloon(style: String): MapBalloon

    public abstract fun addTrack(style: String): MapTrack

    public abstract fun addLineArrow(style: String): MapLineArrow

    public abstract fun addMarkers(geoJson: String, style: MarkerStyle): MapMarkers

    public abstract fun addUserLocation(image: SvgImage): UserLocationMarker

    public abstract fun addVectorLayer(): VectorLayer

    public abstract suspend fun update(layer: VectorLayer, geoJson: String, style: String): UpdateResult

    public abstract fun setTiles(urlTemplates: List<String>)
}
