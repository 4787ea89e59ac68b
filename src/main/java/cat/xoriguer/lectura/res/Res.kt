/*
 * Res is the root for resource access. Its nested empty objects are receivers for extension
 * properties such as Res.drawable.logo. Its two functions resolve paths under the package's
 * resource directory.
 */
package cat.xoriguer.lectura.res

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  /**
   * readBytes("drawable/logo.png") reads
   * "composeResources/cat.xoriguer.lectura.res/drawable/logo.png". Being suspend, it must be
   * called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/cat.xoriguer.lectura.res/${path}")

  public fun getUri(path: String): String = getResourceUri("composeResources/cat.xoriguer.lectura.res/${path}")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
