package com.example.priority4go.core.family

/** A notification code together with its contact name. */
data class FamilyCode(val code: String, val contactName: String)
