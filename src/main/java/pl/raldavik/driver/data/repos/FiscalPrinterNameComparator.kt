/*
 * Orders fiscal printers by name alphabetically, ignoring case.
 */
package pl.raldavik.driver.data.repos

import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import java.util.Locale

object FiscalPrinterNameComparator : Comparator<FiscalPrinterUi> {
    /**
     * Locale.ROOT keeps lowercasing, and so the order, independent of the device locale.
     */
    override fun compare(a: FiscalPrinterUi, b: FiscalPrinterUi) =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
