package com.example.priority4go.ui.chat

/**
 * Returns null for every item; the single instance compares equal everywhere.
 */
private data object MemberListDefaultKey : (Any?) -> Nothing? by { null }
