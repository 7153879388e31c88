package com.example.priority4go.ui.settings

/** A pending "name this contact" prompt: enabling the feature vs adding one. */
private enum class NamePrompt { ENABLE, ADD }
