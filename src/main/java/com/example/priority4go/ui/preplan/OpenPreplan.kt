package com.example.priority4go.ui.preplan

/** An open preplan: which survey, in which mode. */
internal data class OpenPreplan(val surveyId: Int, val mode: PreplanDetailMode)
