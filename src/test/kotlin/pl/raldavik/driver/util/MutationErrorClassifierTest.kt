/*
 * Checks how MutationErrorClassifier sorts RPC replies to queued mutations into outcomes, and the
 * message given for refused ones.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.repos.ReposApiClient.RpcResult
import pl.raldavik.driver.util.MutationErrorClassifier.classify

class MutationErrorClassifierTest {
    /**
     * Builds a reply whose body is parsed as JSON when one is given.
     */
    private fun res(ok: Boolean, status: Int, body: String? = null, error: String? = null) =
        RpcResult(ok, status, body?.let(Json::parseToJsonElement), error)

    private val deliver = MutationAction.ChangeJobStatus(jobId = "1", statusTag = "Delivered")
    private val startDuty = MutationAction.ChangeDuty(onDuty = true)

    @Test
    fun repliesSortIntoSuccessRetryAlreadyDoneAndFailure() {
        assertEquals(MutationOutcome.Success, classify(res(true, 200, """{"result":{"tag":"Success"}}"""), deliver))
        // A reply with status -1 and an error, or a 503, is retried.
        assertEquals(MutationOutcome.NetworkRetry, classify(res(false, -1, error = "timeout"), deliver))
        assertEquals(MutationOutcome.NetworkRetry, classify(res(false, 503), deliver))
        // The AlreadyDeliveredFailure tag counts as done; the other failure tag here is a business
        // failure, and its message carries the tag.
        assertEquals(MutationOutcome.AlreadyDone, classify(res(true, 200, """{"result":{"tag":"AlreadyDeliveredFailure"}}"""), deliver))
        val refused = res(true, 200, """{"result":{"tag":"NotAssignedFailure"}}""")
        assertEquals(MutationOutcome.BusinessFailure, classify(refused, deliver))
        assertEquals("Operacja nieudana: NotAssignedFailure", MutationErrorClassifier.failureMessage(refused, deliver))
    }

    @Test
    fun startingDutyCountsAsDoneOnlyWhenTheServerSaysAlreadyOnDuty() {
        // For starting duty, a 400 whose error says the driver is already on duty counts as done,
        // while a ChangeDriverStatusFailure tag in an ok reply does not.
        assertEquals(MutationOutcome.AlreadyDone, classify(res(false, 400, error = "Driver already on duty"), startDuty))
        assertEquals(MutationOutcome.BusinessFailure, classify(res(true, 200, """{"result":{"tag":"ChangeDriverStatusFailure"}}"""), startDuty))
    }
}
