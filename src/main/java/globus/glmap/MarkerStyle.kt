package globus.glmap

/**
 * Marker style: the SVG image set, the text style, an optional name key and an
 * optional mapping used when markers are united.
 */
public class MarkerStyle(
    public val images: List<SvgImage>,
    public val textStyle: String,
    public val nameKey: String? = null,
    public val unionStyle: ((Int) -> Int)? = null
)
