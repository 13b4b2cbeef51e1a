package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.ui.DriverViewModel

class UnassignedJobsItemContentAlt(private val items: List<DeliveryJobUi>, private val effectiveSelected: Set<String>, private final val canFiscalize: Boolean, private val fiscalBusyOrderIds: Set<String>, private val vm: DriverViewModel, private val selectedDelegate: MutableState<Set<String>?>, private val fiscalTestDemoDelegate: State<Boolean>, private val allowMultipleReceiptsDelegate: State<Boolean>) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether the item scope and the index changed since the last composition
        if ((changed and 6) == 0) {
            // Bits 1-2 of changed record the scope slot: 4 means changed, 2 means unchanged, and a
            // caller-set value is left alone.
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            // Bits 4-5 hold the index slot the same way: 32 changed, 16 unchanged.
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // Mask 147 covers both slots plus the force bit 1; 146 means both were reported unchanged
        // and nothing forces a recompose, so the item may be skipped.
        if ((changed and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Index must stay within items; a list shorter than the lazy item count throws here.
        val job = items[index]
        composer.startReplaceGroup(-1197922243)
        val selected: Boolean = effectiveSelected.contains(job.id)
        composer.startReplaceGroup(-1008468631)
        // Rebuild the toggle callback when the job instance or its selection flag changes, so it
        // never captures a stale selected value.
        val invalidToggle: Boolean = (composer.changedInstance(job) or composer.changed(selected))
        var onToggle: Any? = composer.rememberedValue()
        // Composer.Empty marks the first composition, when this group holds no remembered value.
        if (invalidToggle || onToggle === Composer.Empty) {
            val value: Function0<*> = toggleJobSelectionAlt(job, selected, selectedDelegate)
            composer.updateRememberedValue(value)
            onToggle = value
        }
        composer.endReplaceGroup()
        val fiscalizeAllowed: Boolean = canFiscalize
        val busyOrderIds: Set<String> = fiscalBusyOrderIds
        composer.startReplaceGroup(-1008462884)
        // Only a new view model instance invalidates the action callback.
        val invalidAction: Boolean = composer.changedInstance(vm)
        var onAction: Any? = composer.rememberedValue()
        if (invalidAction || onAction === Composer.Empty) {
            val value: Function2<*, *, *> = jobActionAlt(vm)
            composer.updateRememberedValue(value)
            onAction = value
        }
        composer.endReplaceGroup()
        // Reading both State values here subscribes this item to them, so changing either
        // recomposes the card.
        SelectableJobCard(job, selected, onToggle as Function0<Unit>, fiscalizeAllowed, busyOrderIds, onAction as Function2<Any?, Any?, Unit>, false, fiscalTestDemoDelegate.value, allowMultipleReceiptsDelegate.value, composer, 1572864, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
