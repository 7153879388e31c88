package com.example.priority4go.ui.settings

import com.example.priority4go.core.model.ResponseType

/** Which response type the editor is working on. [isNew] when it is being added. */
private data class ResponseTypeEditorTarget(val type: ResponseType, val isNew: Boolean)
