/*
 * A Compose screen for publishing MQTT messages by hand. The user edits a topic and a message, and
 * the button wraps both into an MqttPayload and emits it on the view model's mqttPubRequestFlow
 * from a background coroutine. Below the fields, the screen echoes the current topic and the last
 * sent message. All three text values live only in remembered composition state, so they reset
 * when the screen leaves composition.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tortafen.golfcar.data.MqttPayload
import com.tortafen.golfcar.presentation.view_model.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

@Composable
fun MqttTestScreen(viewModel: AppViewModel = koinInject()) {

    // The topic starts prefilled and is never cleared after sending, so repeated sends go to the
    // same topic.
    var topic by remember { mutableStateOf("TESTTOPIC") }
    var message by remember { mutableStateOf("") }
    // Holds the message text as it was at the last click, because the message field itself is
    // emptied after each send.
    var lastMessage by remember { mutableStateOf("") }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OutlinedTextField(
                value = topic,
                onValueChange = { topic = it },
                label = { Text("topic") }
            )

            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                label = { Text("message") }
            )

            Button(
                onClick = {
                    // Read the fields before they are cleared below
                    val payload = MqttPayload(topic, message)
                    CoroutineScope(Dispatchers.IO).launch {
                        // emit is a suspending call, so it runs in the launched coroutine rather
                        // than directly in the click handler.
                        viewModel.mqttPubRequestFlow.emit(payload)
                    }
                    lastMessage = message
                    message = ""
                },
            ) {}

            Spacer(modifier = Modifier.height(16.dp))
            // The topic line follows the field live, including unsent edits, while the message
            // line changes only on a click. For example, after sending "hi" and then typing "a" as
            // the topic, it shows Topic: a and Message: hi.
            Text(text = "Topic: $topic\nMessage: $lastMessage")
        }
    }
}
