package com.example.priority4go.ui.chat

/**
 * Maps index to key(items[index]); an index outside items throws IndexOutOfBoundsException.
 */
private class MemberListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any by { index -> key(items[index]) }
