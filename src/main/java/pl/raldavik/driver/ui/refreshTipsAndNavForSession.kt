package pl.raldavik.driver.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.raldavik.driver.data.raldavik.DriverAddressTipDto

internal suspend fun refreshTipsAndNavForSession(model: DriverViewModel, addresses: List<String>) {
        val result = withContext(Dispatchers.IO) {
            model.raldavikApi.listTips(addresses)
        }
        val payload = result.body
        // A failed call or empty body leaves the previous tips untouched.
        if (!result.ok || payload == null) {
            return
        }
        // LinkedHashMap keeps the server's group order.
        val groups = LinkedHashMap<String, List<DriverAddressTipDto>>()
        // Grouped tips win; blank addresses and groups without tips are dropped.
        if (payload.groups.isNotEmpty()) {
            for (g in payload.groups) {
                val address = g.address.trim()
                if (address.isNotEmpty() && g.tips.isNotEmpty()) {
                    groups[address] = g.tips
                }
            }
        } else {
            // Flat tips: group by raw address and key them by the caller's spelling when it matches
            for ((addr, groupTips) in payload.tips.groupBy { it.addressRaw }) {
                // Flat tips are keyed by the caller's spelling when it matches ignoring case,
                // otherwise by the raw address.
                val matched = addresses.find { it.equals(addr, ignoreCase = true) } ?: addr
                groups[matched] = groupTips
            }
        }
        model._tipsByAddress.value = groups
    }
