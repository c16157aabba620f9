package globus.glmap

/**
 * floorMod keeps the index in range for a negative x + y; with two templates, tile (3, 4) uses the
 * second. An empty list throws.
 */
internal class TemplateRasterTileSource(
    storage: GLMapStorageFile,
    private val urlTemplates: List<String>,
) : GLMapRasterTileSource(storage) {

    // Tiles are spread over the templates by (x + y).
    override fun urlForTilePos(
        x: Int,
        y: Int,
        z: Int,
    ): String = urlTemplates[Math.floorMod(x + y, urlTemplates.size)]
        .replace("{z}", z.toString())
        .replace("{x}", x.toString())
        .replace("{y}", y.toString())
}
