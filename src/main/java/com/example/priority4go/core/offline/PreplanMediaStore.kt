/*
 * Maps a survey id, and a photo id, to a file under one internal-storage folder, writes downloaded
 * bytes there, and can count or delete everything under it. Callers take a path from photoFile or
 * pdfFile, check it with exists, and fill it with write, which creates the survey folder first.
 */
package com.example.priority4go.core.offline

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline copies of preplan photos and PDFs, kept in app-internal storage.
 * Layout is `preplan_media/<surveyId>/…`.
 */
class PreplanMediaStore(context: Context) {

    private val root: File = File(context.applicationContext.filesDir, ROOT_DIRECTORY)

    fun photoFile(surveyId: Int, photoId: Int): File =
        File(directory(surveyId), "photo_$photoId.jpg")

    fun pdfFile(surveyId: Int): File = File(directory(surveyId), "preplan.pdf")

    fun exists(file: File): Boolean = file.exists()

    fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    suspend fun stats(): MediaStats = withContext(Dispatchers.IO) {
        var photos = 0
        var pdfs = 0
        var bytes = 0L
        // Any file named preplan.pdf counts as a PDF and every other file as a photo. If the root
        // folder is missing, all totals stay zero.
        root.walkTopDown().filter { it.isFile }.forEach { file ->
            bytes += file.length()
            if (file.name == "preplan.pdf") pdfs++ else photos++
        }
        MediaStats(photoCount = photos, pdfCount = pdfs, totalBytes = bytes)
    }

    suspend fun clearAll() {
        withContext(Dispatchers.IO) { root.deleteRecursively() }
    }

    private fun directory(surveyId: Int): File = File(root, surveyId.toString())

    private companion object {
        const val ROOT_DIRECTORY = "preplan_media"
    }
}
