package cat.xoriguer.lectura.pantalles

/**
 * Adapts a per-item key function to the index-based form; out-of-range indexes throw.
 */
private class DuplicatsKeyItem(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
