package com.example.priority4go.ui.firefighter

/**
 * Which full-screen overlay, if any, is shown over the active tab.
 */
internal enum class Overlay { NONE, AVAILABILITY, MY_SCHEDULE }
