package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cat.xoriguer.lectura.dades.Anotacio

/**
 * Item content for the editing list. Every entry in items must be an Anotacio. The card's body
 * reads and writes editantDelegate.
 */
class PanellIndexEditItem(
    private val items: List<Any?>,
    private val vesA: (Anotacio) -> Unit,
    private val tanca: () -> Unit,
    private val editantDelegate: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C214@10668L26:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // When the caller gave no info on scope (bits 0x6), it is compared here: 4 if it changed,
        // 2 if not.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Likewise for index in bits 0x30: 32 if it changed, 16 if not.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips recomposition only when both scope and index are unchanged (0x92) and the composer
        // permits it.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            // A non-Anotacio entry or an index beyond items throws here.
            val a = items[index] as Anotacio
            val changed1 = (0xe and dirty) or (0x70 and dirty)
            composer.startReplaceGroup(-975953805)
            sourceInformation(composer, "CN(a)*628@37376L15,628@37393L90,628@37354L129:LectorPantalla.kt#2sunbd")
            sourceInformationMarkerStart(composer, 938349534, "CC(remember):LectorPantalla.kt#9igjgp")
            // The click handler is kept while vesA, tanca and the annotation stay the same
            val invalid = composer.changed(vesA) or composer.changed(tanca) or
                (((changed1 and 0x380) xor 0x180) > 256 && composer.changed(a) || (changed1 and 0x180) == 256)
            val remembered = composer.rememberedValue()
            // Reuses the stored handler unless it is missing or vesA, tanca or the annotation
            // changed. Then a PanellIndexEditAction replaces it.
            val onClick = if (!invalid && remembered !== Composer.Empty) {
                remembered
            } else {
                val value = PanellIndexEditAction(a, vesA, tanca)
                composer.updateRememberedValue(value)
                value
            } as () -> Unit
            sourceInformationMarkerEnd(composer)
            TargetaCita(
                a,
                false,
                onClick,
                rememberComposableLambda(1110423298, true, PanellIndexEditContent(a, editantDelegate), composer, 54)
                    as Function3<ColumnScope, Composer, Int, Unit>,
                composer,
                0xc30 or (0xe and (changed1 shr 6)),
                0
            )
            // Closes the group opened by startReplaceGroup, and must stay balanced with it.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
