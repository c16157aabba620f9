package globus.glmap

/** An SVG image asset with a scale and an optional tint. */
data class SvgImage(
    val asset: String,
    val scale: Double = 1.0,
    val tint: Long? = null,
)
