/*
 * Loads an SVG named by the caller from the app's assets `svg/` folder and draws it as a square
 * Compose Image, optionally tinted. rememberSvgImageLoader builds a Coil ImageLoader that can
 * decode SVG. SvgIcon hands that loader, together with a request for the asset URI, to
 * rememberAsyncImagePainter.
 */
package app.weldario.chat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.SvgDecoder
import coil.request.ImageRequest

/**
 * Renders asset SVG icons with Coil's SvgDecoder.
 */

@Composable
fun rememberSvgImageLoader(): ImageLoader {
    val context = LocalContext.current
    // Keyed on context, so the loader is built once and reused across recompositions, and rebuilt
    // only when the Context changes.
    return remember(context) {
        ImageLoader.Builder(context)
            .components {
                // Coil cannot decode SVG files without this decoder.
                add(SvgDecoder.Factory())
            }
            .build()
    }
}

@Composable
fun SvgIcon(
    name: String,
    size: Dp = 20.dp,
    tint: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Each SvgIcon call site remembers its own loader instance.
    val imageLoader = rememberSvgImageLoader()
    val painter = rememberAsyncImagePainter(
        model = ImageRequest.Builder(context)
            .data("file:///android_asset/svg/$name.svg")
            .build(),
        imageLoader = imageLoader,
    )

    // Unspecified keeps the SVG's own colours; any other colour recolours all of its
    // non-transparent pixels.
    val colorFilter = if (tint != Color.Unspecified) ColorFilter.tint(tint) else null

    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = colorFilter,
    )
}
