// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.util.containers

import java.util.TreeMap

object CollectionFactory {
  /** A map whose CharSequence keys compare by their characters. */
  @JvmStatic
  fun <V> createCharSequenceMap(caseSensitive: Boolean): MutableMap<CharSequence, V> =
    TreeMap { a, b -> a.toString().compareTo(b.toString(), ignoreCase = !caseSensitive) }
}
