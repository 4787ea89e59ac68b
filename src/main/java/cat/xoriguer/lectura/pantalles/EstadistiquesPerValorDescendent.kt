package cat.xoriguer.lectura.pantalles

import java.util.Comparator

/**
 * Sorts entries by value from largest to smallest; ties keep no defined order of their own.
 */
class EstadistiquesPerValorDescendent<T> : Comparator<Map.Entry<T, Long>> {
    override fun compare(a: Map.Entry<T, Long>, b: Map.Entry<T, Long>) = b.value.compareTo(a.value)
}
