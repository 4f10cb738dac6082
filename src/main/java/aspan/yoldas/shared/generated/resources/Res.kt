/*
 * Resolves resource paths under one fixed composeResources prefix, either reading the bytes or
 * giving a URI. Empty nested objects serve as per-kind namespaces.
 */
package aspan.yoldas.shared.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class)
internal object Res {
  @OptIn(InternalResourceApi::class)
  internal suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/aspan.yoldas.shared.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  internal fun getUri(path: String): String =
      getResourceUri("composeResources/aspan.yoldas.shared.generated.resources/" + path)

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
