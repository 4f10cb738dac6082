/*
 * Lets the user pick a photo with the system picker, reads its bytes and shows a photo form field
 * around them. rememberPhotoPickerLauncher wraps an activity-result launcher in
 * PhotoPickerLauncher. A picked Uri is read by readPhoto on Dispatchers.IO into a PickedPhoto and
 * then passed to the caller's callback on the composition's coroutine scope. MediaBytesImage
 * decodes such bytes for display. PhotoFormSlot combines the preview, an upload spinner, an error
 * border and retake / delete buttons, and leaves all of that state to its caller.
 */
package com.aspan.ui.components.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.button.TertiaryTone
import com.aspan.ui.components.text.Text
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.theme.AspanTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A photo the user picked: its bytes and MIME type. */
class PickedPhoto(val bytes: ByteArray, val contentType: String)

/**
 * Exposes only a launch call over the activity-result launcher; instances are created only by
 * rememberPhotoPickerLauncher.
 */
class PhotoPickerLauncher internal constructor(private val start: () -> Unit) {
    fun launch() = start()
}

/**
 * Opens the system photo picker (images only). The picked file is read off the main thread;
 * closing the picker calls [onCancelled], a picker or read failure calls [onFailed].
 */
@Composable
fun rememberPhotoPickerLauncher(
    onPicked: (PickedPhoto) -> Unit,
    onCancelled: () -> Unit,
    onFailed: () -> Unit,
): PhotoPickerLauncher {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState keeps the latest callbacks, so a result that arrives after a
    // recomposition calls the current lambdas and not the ones captured when the launcher was
    // registered.
    val picked by rememberUpdatedState(onPicked)
    val cancelled by rememberUpdatedState(onCancelled)
    val failed by rememberUpdatedState(onFailed)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) {
            cancelled()
        } else {
            scope.launch {
                // Any exception while reading, including the error thrown for a missing stream,
                // becomes null here and so ends in failed().
                val photo = withContext(Dispatchers.IO) { runCatching { readPhoto(context, uri) }.getOrNull() }
                if (photo != null) picked(photo) else failed()
            }
        }
    }
    // The wrapper is keyed on the launcher, so the same instance comes back across recompositions.
    // If launch throws, failed() is called and the exception goes no further.
    return remember(launcher) {
        PhotoPickerLauncher {
            runCatching {
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }.onFailure { failed() }
        }
    }
}

private fun readPhoto(context: Context, uri: Uri): PickedPhoto {
    val resolver = context.contentResolver
    // use closes the stream once it has been read. A resolver that returns no stream raises an
    // error, and the caller turns that into onFailed.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Cannot open $uri")
    // When the resolver reports no MIME type, image/jpeg is assumed.
    return PickedPhoto(bytes, resolver.getType(uri) ?: "image/jpeg")
}

/** Draws encoded image bytes, cropped to fill; undecodable bytes leave a plain placeholder. */
@Composable
fun MediaBytesImage(data: ByteArray, modifier: Modifier = Modifier, shape: Shape = RectangleShape) {
    // Decoding is remembered per array instance, so it runs again only when a different ByteArray
    // is passed. decodeByteArray returns null for bytes it cannot decode, which selects the
    // placeholder branch.
    val bitmap = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap() }
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = modifier.clip(shape), contentScale = ContentScale.Crop)
    } else {
        Box(modifier.clip(shape).background(AspanTheme.colors.border))
    }
}

/**
 * A photo field: the preview (or "saved" note when only the server has it, or the add prompt),
 * a spinner while uploading, an error outline, and retake / delete actions once a photo is set.
 */
@Composable
fun PhotoFormSlot(
    addLabel: String,
    retakeLabel: String,
    deleteLabel: String,
    persistedLabel: String,
    previewBytes: ByteArray?,
    hasPhoto: Boolean,
    uploading: Boolean,
    hasError: Boolean,
    onPickClick: () -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    aspectRatio: Float = 4f / 3f,
    shape: Shape = RoundedCornerShape(AspanTheme.radius.lg),
) {
    val colors = AspanTheme.colors
    // shown is true both for a local preview and for a photo that exists only on the server
    // (hasPhoto with no bytes).
    val shown = hasPhoto || previewBytes != null
    Column(modifier, verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
        // The frame can be tapped only when it is enabled, not uploading and empty; once a photo
        // is shown, picking again goes through the retake button. An error widens the border from
        // 1 dp to 2 dp and colours it with the error colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(shape)
                .background(colors.surface)
                .border(if (hasError) 2.dp else 1.dp, if (hasError) colors.error else colors.border, shape)
                .clickable(enabled = enabled && !uploading && !shown, role = Role.Button, onClick = onPickClick),
            contentAlignment = Alignment.Center,
        ) {
            // Preview bytes win over hasPhoto: when both are set the image is drawn, and the
            // persisted label appears only when there are no bytes.
            when {
                previewBytes != null -> MediaBytesImage(previewBytes, Modifier.fillMaxSize(), shape)
                hasPhoto -> Text(persistedLabel, color = colors.secondaryText)
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(AspanIcons.camera, contentDescription = null, tint = if (hasError) colors.error else colors.tertiaryText, modifier = Modifier.size(36.dp))
                    Text(addLabel, color = if (hasError) colors.error else colors.secondaryText)
                }
            }
            // Drawn after the content, so the 30% black scrim and the spinner sit on top of the
            // preview.
            if (uploading) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.onBrand)
                }
            }
        }
        // The action row is hidden while the slot is disabled. While uploading, it is shown but
        // both buttons are inert.
        if (shown && enabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
                SecondaryButton(retakeLabel, onPickClick, Modifier.weight(1f), enabled = !uploading, leadingIcon = AspanIcons.camera)
                TertiaryButton(deleteLabel, onDeleteClick, Modifier.weight(1f), enabled = !uploading, tone = TertiaryTone.Destructive)
            }
        }
    }
}
