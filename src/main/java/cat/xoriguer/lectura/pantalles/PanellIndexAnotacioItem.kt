package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions

/**
 * Item content for a lazy indexed list. Every entry in items must be an Anotacio. The card's body
 * shows data looked up in anotacions.
 */
class PanellIndexAnotacioItem(
    private val items: List<Any?>,
    private val vesA: (Anotacio) -> Unit,
    private val tanca: () -> Unit,
    private val anotacions: Anotacions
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
        // Bits 0x6 track scope. When the caller left them unset, the scope is compared here,
        // giving 4 if it changed and 2 if not.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Bits 0x30 do the same for index: 32 if it changed, 16 if not.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // 0x92 means both scope and index were found unchanged. If the composer allows skipping,
        // the whole item keeps its previous output.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            // Fails with a cast exception for a non-Anotacio entry, and an out-of-bounds exception
            // if index is past the end of items.
            val a = items[index] as Anotacio
            val changed1 = (0xe and dirty) or (0x70 and dirty)
            composer.startReplaceGroup(453200610)
            sourceInformation(composer, "CN(a)*622@36964L15,622@36981L107,622@36942L146:LectorPantalla.kt#2sunbd")
            sourceInformationMarkerStart(composer, -1509400706, "CC(remember):LectorPantalla.kt#9igjgp")
            // The click handler is kept while vesA, tanca and the annotation stay the same
            val invalid = composer.changed(vesA) or composer.changed(tanca) or
                (((changed1 and 0x380) xor 0x180) > 256 && composer.changed(a) || (changed1 and 0x180) == 256)
            val remembered = composer.rememberedValue()
            // A new handler is built on first composition, when nothing is remembered yet (Empty),
            // or when any input was invalidated. Otherwise the stored one is reused, so the card
            // sees the same lambda.
            val onClick = if (!invalid && remembered !== Composer.Empty) {
                remembered
            } else {
                val value = PanellIndexAnotacioAction(a, vesA, tanca)
                composer.updateRememberedValue(value)
                value
            } as () -> Unit
            sourceInformationMarkerEnd(composer)
            TargetaCita(
                a,
                false,
                onClick,
                rememberComposableLambda(80476450, true, PanellIndexAnotacioContent(anotacions, a), composer, 54)
                    as Function3<ColumnScope, Composer, Int, Unit>,
                composer,
                0xc30 or (0xe and (changed1 shr 6)),
                0
            )
            // Must pair with startReplaceGroup above, even though the group holds only this item's
            // content.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
