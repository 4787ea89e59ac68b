package cat.xoriguer.lectura.pantalles

private class ElementSenseClau(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // el tipus de contingut per defecte és null
    override fun invoke(index: Int): Any? {
        // The item is read only for the list bounds check. Its value is not used.
        items[index]
        return null
    }
}
