/*
 * Renders CallCard in three Compose previews, each built from one shared CallPayload parsed from a
 * JSON literal. The preview functions vary only whether the response window is open, which
 * response type counts as the user's own, and which preplan banner shows. PreviewCard fills every
 * other CallCard argument with fixed sample values and no-op callbacks, inside the app theme.
 */
package com.example.priority4go.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.priority4go.core.model.CallPayload
import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.ui.theme.Priority4GoTheme

/**
 * Previews of [CallCard] rendered from a sample [CallPayload]. Three scenarios: a live response
 * window, no response yet, and a closed window with no preplan banner.
 */
@Preview(name = "Live response window", showBackground = true)
@Composable
private fun CallCardLivePreview() = PreviewCard()

/**
 * Passing null for the user's response type shows the card as if the user has not answered, while
 * the preplan banner switches to the Nearby form with a count of 3.
 */
@Preview(name = "No response yet", showBackground = true)
@Composable
private fun CallCardNoResponsePreview() =
    PreviewCard(myResponseTypeId = null, preplanBanner = PreplanBanner.Nearby(count = 3))

/**
 * Only the window flag and banner change here, so myResponseTypeId keeps its default of 1 and the
 * card shows an existing answer on a closed window.
 */
@Preview(name = "Closed window", showBackground = true)
@Composable
private fun CallCardClosedPreview() =
    PreviewCard(responseWindowOpen = false, preplanBanner = null)

@Composable
private fun PreviewCard(
    responseWindowOpen: Boolean = true,
    myResponseTypeId: Int? = 1,
    preplanBanner: PreplanBanner? = PreplanBanner.Direct(surveyId = 12, name = "Riverside Mill — Unit B"),
) {
    // The !! throws if the sample JSON yields no call object, so the "call" key below must stay
    // present and parseable.
    val call = samplePayload.call!!
    // The theme wraps the Box so that MaterialTheme.colorScheme.background in the modifier reads
    // the app's palette instead of the default Material colors.
    Priority4GoTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Responses come from the same samplePayload as the call, so the card's counts match
            // the payload: two firefighters on type 1 and one on type 2.
            CallCard(
                call = call,
                payload = samplePayload,
                localCall = "26-0412",
                responses = samplePayload.responses,
                myResponseTypeId = myResponseTypeId,
                isCurrent = true,
                responseWindowOpen = responseWindowOpen,
                submittingTypeId = null,
                preplanBanner = preplanBanner,
                onRespond = {},
                onPreplanTap = {},
            )
        }
    }
}

/**
 * Parsed once into a top-level value shared by all three previews. Ids appear both quoted and
 * bare, for example "1" in responses and 1 in response_types. The payload's my_response names type
 * 1, which matches the default myResponseTypeId that PreviewCard passes separately.
 */
private val samplePayload = CallPayload.from(
    JsonValue.parse(
        """
        {
          "call": {
            "call_id": 4821,
            "incident_type": "Structure Fire — Working",
            "address": "1450 Riverside Drive, Springfield",
            "cross_streets": "Elm St / Wharf Rd",
            "lat": "42.1234", "lng": "-71.5678",
            "units": "E1, E2, L4, R7, C1, T3",
            "message": "Caller reports heavy smoke from the second floor rear. All occupants believed out. Hydrant at the corner of Elm is out of service — lay from Wharf.",
            "received_at": "2026-03-14 19:45:00",
            "status": "active"
          },
          "active_calls": [{ "call_id": 4821 }],
          "responses": [
            { "ff_no": "007", "response_type_id": "1" },
            { "ff_no": "012", "response_type_id": "1" },
            { "ff_no": "033", "response_type_id": "2" }
          ],
          "response_types": [
            { "response_type_id": 1, "label": "Responding", "color": "success",
              "icon": "mdi-fire-truck", "is_to_station": "1" },
            { "response_type_id": 2, "label": "To Scene", "color": "warning",
              "icon": "mdi-car-emergency", "is_to_station": "2" },
            { "response_type_id": 3, "label": "Unavailable", "color": "danger",
              "icon": "mdi-close-circle", "is_to_station": "0" }
          ],
          "my_response": { "response_type_id": "1" },
          "update_time_minutes": "0"
        }
        """.trimIndent(),
    ),
)
