/*
 * Builds the in-app AI support chat UI in Compose: a floating pill button and a dialog with quick
 * FAQ chips, the message history, a thinking indicator and a text input. The dialog keeps only the
 * draft text as its own state. The message list and the thinking flag come from the caller. Every
 * question, whether typed or picked from a chip, leaves through onAskQuestion. Nothing here
 * appends to messages, so a sent question appears only after the caller adds it to the list it
 * passes back in. Tapping outside, pressing back and tapping the close icon all call onDismiss.
 */
package com.lorvador.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.R
import com.lorvador.app.data.remote.CapitalAiSupportBot
import com.lorvador.app.data.remote.SupportChatMessage
import com.lorvador.app.ui.theme.hudAmber
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudSurface
import com.lorvador.app.ui.theme.hudSurface2
import com.lorvador.app.ui.theme.hudTeal
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary

/**
 * Floating AI support pill button.
 */
@Composable
fun FloatingAiSupportPill(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passing onClick to Surface makes the whole pill one click target. The test tag lets UI tests
    // find the button without relying on the localized label.
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("capital_ai_support_button"),
        shape = RoundedCornerShape(18.dp),
        color = Color.White.copy(alpha = 0.94f),
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.2.dp, hudCyan),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Icon(
                imageVector = Icons.Rounded.SupportAgent,
                contentDescription = stringResource(R.string.support_ai_pill_label),
                modifier = Modifier.size(18.dp),
                tint = hudCyan,
            )
            Text(
                text = stringResource(R.string.support_ai_pill_label),
                color = hudTextPrimary,
                fontSize = 12.sp,
                fontFamily = hudMonoFont,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Shows the chat as a stateless view of messages and isThinking. Callers trigger recomposition by
 * passing a new list or flag. The dialog never changes either value itself.
 */
@Composable
fun CapitalAiSupportDialog(
    messages: List<SupportChatMessage>,
    isThinking: Boolean,
    onAskQuestion: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is held with remember, so it survives recomposition but is lost when the dialog
    // leaves composition. For example, closing and reopening the dialog starts with an empty
    // field.
    var draft by remember { mutableStateOf("") }

    // AlertDialog requires a confirmButton, so an empty slot is passed. The close icon in the
    // title row is the only visible way out.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.SupportAgent,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = hudCyan,
                    )
                    Column {
                        Text(
                            text = "24/7 AI SUPPORT BOT",
                            color = hudCyan,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = hudMonoFont,
                        )
                        Text(
                            text = "Instant non-custodial help \u2022 Never share seed phrases",
                            color = hudTextMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
                // Calls the same onDismiss as onDismissRequest, so the icon, a back press and an
                // outside tap all close the dialog the same way.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.done))
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The quick prompts scroll horizontally, so any number of them fits in one row
                // above the history.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each chip sends its prompt text unchanged through onAskQuestion, bypassing
                    // the draft. Unlike the send button, chips have no isThinking check and stay
                    // tappable while an answer is pending. Because selected is always false, they
                    // behave as one-shot buttons, not toggles.
                    items(CapitalAiSupportBot.QUICK_FAQ_PROMPTS) { q ->
                        FilterChip(
                            selected = false,
                            onClick = { onAskQuestion(q) },
                            label = { Text(q, fontSize = 10.sp, maxLines = 2) },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))

                // Height is bounded between 180 and 280 dp, so the list has a fixed minimum area.
                // Once the content is taller than 280 dp, it scrolls instead of growing the
                // dialog.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 180.dp, max = 280.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps each bubble tied to its message when the list changes.
                    // Ids must be unique within messages, because a lazy list rejects duplicate
                    // keys at runtime.
                    items(messages, key = { it.id }) { msg ->
                        val bubbleColor = if (msg.isUser) {
                            hudTeal.copy(alpha = 0.1f)
                        } else {
                            hudSurface2
                        }
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = bubbleColor,
                            border = BorderStroke(
                                1.dp,
                                if (msg.isUser) hudTeal.copy(alpha = 0.35f) else hudBorder,
                            ),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(
                                modifier = Modifier.padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    text = if (msg.isUser) {
                                        stringResource(R.string.support_ai_user_label)
                                    } else {
                                        stringResource(R.string.support_ai_bot_label)
                                    },
                                    color = if (msg.isUser) hudTeal else hudCyan,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = hudMonoFont,
                                )
                                Text(
                                    text = msg.text,
                                    color = hudTextPrimary,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                    // The thinking bubble is added as an extra unkeyed item after all messages, so
                    // it always sits at the bottom of the history. It is not set to fill the
                    // width, so it is only as wide as its text.
                    if (isThinking) {
                        item {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = hudSurface2,
                                border = BorderStroke(1.dp, hudBorder),
                            ) {
                                Text(
                                    text = stringResource(R.string.support_ai_thinking),
                                    color = hudAmber,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(10.dp),
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // weight(1f) gives the field all the row width the send button does not take.
                    // singleLine keeps the field from growing vertically as the text gets longer.
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("ai_support_input"),
                        placeholder = {
                            Text(
                                stringResource(R.string.support_ai_input_hint),
                                fontSize = 11.sp,
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = hudTextPrimary,
                            unfocusedTextColor = hudTextPrimary,
                            focusedContainerColor = hudSurface,
                            unfocusedContainerColor = hudSurface,
                            focusedBorderColor = hudCyan,
                            unfocusedBorderColor = hudBorder,
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                    // The draft is trimmed before sending, so "  hi  " is sent as "hi". The field
                    // is cleared before onAskQuestion is called.
                    IconButton(
                        onClick = {
                            val q = draft.trim()
                            if (q.isNotBlank()) {
                                draft = ""
                                onAskQuestion(q)
                            }
                        },
                        enabled = !isThinking && draft.isNotBlank(),
                        modifier = Modifier.testTag("ai_support_send_button"),
                    ) {
                        // The tint is fixed, so a disabled button keeps the same icon color.
                        Icon(
                            imageVector = Icons.Rounded.Send,
                            contentDescription = stringResource(R.string.support_ai_send),
                            tint = hudCyan,
                        )
                    }
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}
