package com.example.priority4go.core.offline

/** Photo and PDF counts plus their total bytes. */
data class MediaStats(val photoCount: Int, val pdfCount: Int, val totalBytes: Long)
