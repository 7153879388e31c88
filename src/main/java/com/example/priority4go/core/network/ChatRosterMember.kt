/*
 * One chat roster entry made of an ffNo string and a name.
 */
package com.example.priority4go.core.network

data class ChatRosterMember(
    val ffNo: String,
    val name: String,
)
