/*
 * Tags each Street View stop as HYDRANT or CALL; requests also use it to choose the starting kind.
 */
package com.example.priority4go.ui.map

enum class StreetStopKind { HYDRANT, CALL }
