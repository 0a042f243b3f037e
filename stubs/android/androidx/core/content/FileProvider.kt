/*
 * STAND-IN for androidx.core's FileProvider, which the package registries here do not serve. It does the two things
 * this app asks of it: getUriForFile, from the roots in the provider's xml/file_paths meta-data, and opening the
 * file such a content:// URI names. Only files-path roots, the kind xml/file_paths has, are read.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

/**
 * Lacks androidx's attachInfo checks, which reject an exported provider or one without
 * grantUriPermissions.
 */
open class FileProvider : ContentProvider() {

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.', ""))
            ?: "application/octet-stream"

    /**
     * Gives null, whereas androidx answers with a cursor of display name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")
    /**
     * Throws, whereas androidx deletes the named file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"

        /** A content:// URI for [file], which must lie under one of the provider's roots. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // Takes the first matching root in file order; androidx picks the longest match.
            for ((name, root) in roots(context, authority)) {
                val base = root.canonicalPath
                if (path == base || path.startsWith(base + File.separator)) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(path.removePrefix(base).trimStart('/'), "/"))
                        .build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            // An unknown root throws FileNotFoundException here; androidx throws
            // IllegalArgumentException.
            val root = roots(context, uri.authority!!)[segments.firstOrNull()]
                ?: throw FileNotFoundException("Unknown root in $uri")
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            val base = root.canonicalPath
            if (file.path != base && !file.path.startsWith(base + File.separator)) {
                throw SecurityException("Resolved path outside the root: $uri")
            }
            return file
        }

        /** name -> directory, from the provider's file_paths meta-data. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val xml = info.loadXmlMetaData(pm, META_DATA)
                ?: throw IllegalArgumentException("Missing $META_DATA meta-data")
            val roots = linkedMapOf<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG || xml.name != "files-path") continue
                val name = xml.getAttributeValue(null, "name") ?: continue
                roots[name] = File(context.filesDir, xml.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }
}
