package com.example.priority4go.core.model

/** Export file format with its server value and MIME type. */
enum class ExportFormat(val serverValue: String, val label: String, val mimeType: String) {
    /**
     * serverValue is the format key, separate from the display label.
     */
    CSV("csv", "CSV (spreadsheet)", "text/csv"),
    PDF("pdf", "PDF (printable)", "application/pdf"),
}
