package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.core.api.models.Me

// Top bar save action: enabled only for a non-blank draft while the model is idle,
// saves the trimmed draft with the current name and handle, then navigates back.
@Composable
private fun RowScope.OfficialProfileEditSaveAction(
    model: FriendsModel,
    me: Me,
    draft: MutableState<String>,
    nav: Nav,
) {
    // The click lambda is kept across recompositions until model, me, draft or nav changes. It
    // reads draft when clicked, so typing does not rebuild it.
    SaveButton(
        enabled = officialDraft(draft).isNotBlank() && !model.busy,
        onClick = remember(model, me, draft, nav) {
            {
                // Name and handle are passed unchanged from me. The button is enabled only for a
                // non-blank draft, so the trimmed value is never empty.
                model.saveProfile(
                    me.displayName,
                    me.handle,
                    officialDraft(draft).trim(),
                ) { nav.back() }
            }
        },
    )
}

private fun profileEditSet3(
    editing: MutableState<String>,
    x: String,
) { editing.value = x }

private fun profileEditSet6(
    digits: MutableState<String>,
    x: String,
) { digits.value = x }

private fun profileEditSet9(
    saved: MutableState<String>,
    x: String,
) { saved.value = x }

private fun totpSetupSet2(
    digits: MutableState<String>,
    x: String,
) { digits.value = x }

private fun officialProfileEditSet3(
    email: MutableState<String>,
    x: String,
) { email.value = x }
