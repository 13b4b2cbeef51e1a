/*
 * Checks how raw entity JSON becomes the driver's view: DeliveryJobMapper turns one job into its
 * UI model, and DeliverySnapshotBuilder sorts trips, jobs and driver rows into a snapshot for one
 * driver id. Inputs are maps keyed by each object's entityId, and each row shows one way a field
 * can be given.
 */
package pl.raldavik.driver.data.repos

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryRulesTest {
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject
    /**
     * Every row here must have an entityId, or the !! fails the test.
     */
    private fun byId(vararg items: String): Map<String, JsonObject> =
        items.map { obj(it) }.associateBy { it.entityId()!! }

    @Test
    fun jobMapsStatusAddressCoordinatesOrderAndDeliveryTime() {
        // The status comes from the tag of deliveryStatus, the address and coordinates from
        // destination, and the order id and label from the nested order.
        val job = DeliveryJobMapper.toJobUi(
            obj(
                """{"id":11,"tripId":"7","deliveryStatus":{"tag":"Delivered","contents":{"completedAt":1700000000}},
                "destination":{"street":"Lipowa","streetNumber":"3","apartmentNumber":"9B","city":"Hajnówka","lat":52.7,"lng":23.6},
                "order":{"id":55,"shortId":"A12"}}""",
            ),
            "11",
        )
        assertEquals("Delivered", job.status)
        assertTrue(job.isFinished)
        // Street, number and apartment join as "Lipowa 3/9B"; the expected address leaves Hajnówka
        // out, whereas the next test keeps Białystok.
        assertEquals("Lipowa 3/9B", job.address)
        assertEquals(52.7, job.navigationLat!!, 0.0)
        assertEquals(23.6, job.navigationLon!!, 0.0)
        assertEquals(55L, job.fiscalOrderId)
        assertEquals("A12", job.orderLabel)
        assertEquals("7", job.tripId)
        // completedAt is in seconds and is multiplied by 1000: 1700000000 becomes 1700000000000
        // ms.
        assertEquals(1_700_000_000_000L, job.deliveredAtEpochMs)
    }

    @Test
    fun openJobGetsRemoteCityLocalUnitAndLocallyPrintedReceipt() {
        val raw = obj("""{"id":12,"status":"InDelivery","deliveryAddress":"Mickiewicza 5 lok. 2","city":"Białystok","orderId":8}""")
        // " lok. 2" becomes "/2"; hasReceipt comes only from printedOrderIds holding the order id
        // "8", so the same job without that set has none.
        val job = DeliveryJobMapper.toJobUi(raw, "12", printedOrderIds = setOf("8"))
        assertFalse(job.isFinished)
        assertEquals("Mickiewicza 5/2, Białystok", job.address)
        assertNull(job.deliveredAtEpochMs)
        assertTrue(job.hasReceipt)
        assertFalse(DeliveryJobMapper.toJobUi(raw, "12").hasReceipt)
    }

    @Test
    fun snapshotSplitsMyTripsUnassignedTripsAndJobsAndReadsDriverRow() {
        // Trip 1 belongs to driver 9, trip 2's driverId 0 counts as unassigned, and trip 3 has
        // driver 4 under driver.id, so it lands in neither list.
        val trips = byId(
            """{"id":1,"driverId":9,"status":"InProgress","deliveryJobIds":[11]}""",
            """{"id":2,"driverId":0,"status":"New"}""",
            """{"id":3,"driver":{"id":4},"status":"New","deliveryJobIds":[16]}""",
        )
        // Job 11 sits in trip 1, 12 in trip 2 through its tripId, and 13 is loose; 14 is
        // delivered, 15 has a driver and 16 sits in trip 3, so none of those three count as
        // unassigned.
        val jobs = byId(
            """{"id":11,"status":"InDelivery","tripId":1}""",
            """{"id":12,"status":"New","tripId":2}""",
            """{"id":13,"status":"New"}""",
            """{"id":14,"status":"Delivered"}""",
            """{"id":15,"status":"New","driverId":4}""",
            """{"id":16,"status":"New","tripId":3}""",
        )
        val drivers = byId("""{"id":9,"onDuty":true,"staffInfo":{"permissions":["AssignTrips"]}}""")
        val snap = DeliverySnapshotBuilder.buildSnapshot(9L, trips, jobs, drivers)

        assertEquals(listOf("1"), snap.myTrips.map { it.id })
        assertEquals(listOf("11"), snap.myTrips.single().jobs.map { it.id })
        assertEquals(listOf("2"), snap.unassignedTrips.map { it.id })
        // Trip 2 lists no jobs; its job is found through the job's trip reference.
        assertEquals(listOf("12"), snap.unassignedTrips.single().jobs.map { it.id })
        // Job 12 belongs to an unassigned trip and still counts among the unassigned jobs, beside
        // loose job 13.
        assertEquals(setOf("12", "13"), snap.unassignedJobs.map { it.id }.toSet())
        assertTrue(snap.onDuty)
        assertEquals(setOf("AssignTrips"), snap.permissions)
        // Trip 1's InProgress status sets hasInProgressTrip.
        assertTrue(snap.hasInProgressTrip)
        assertTrue(snap.hasEntityData)

        // Driver 5 has no row, so onDuty is false; with no trips or jobs hasEntityData is false
        // even though a driver row exists.
        val other = DeliverySnapshotBuilder.buildSnapshot(5L, emptyMap(), emptyMap(), drivers)
        assertFalse(other.onDuty)
        assertFalse(other.hasEntityData)
    }
}
