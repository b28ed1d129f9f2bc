// Stand-in for Glide's data fetchers for content Uris and asset paths (outside code).
package com.bumptech.glide.load.data

import android.content.ContentResolver
import android.content.res.AssetManager
import android.net.Uri
import java.io.InputStream

interface e_2 {
    fun loadData(): InputStream

    fun cleanup()
}

/** Opens a content Uri as a stream; kind 0 is the stream fetcher, the only kind built here. */
class a_2(private val resolver: ContentResolver, private val uri: Uri, kind: Int) : e_2 {
    private var stream: InputStream? = null

    override fun loadData(): InputStream =
        (resolver.openInputStream(uri) ?: throw java.io.FileNotFoundException("No stream for $uri")).also { stream = it }

    override fun cleanup() {
        stream?.close()
    }
}

/** Opens an asset path as a stream; kind 0 is the stream fetcher, the only kind built here. */
class j_2(private val assets: AssetManager, private val path: String, kind: Int) : e_2 {
    private var stream: InputStream? = null

    override fun loadData(): InputStream = assets.open(path).also { stream = it }

    override fun cleanup() {
        stream?.close()
    }
}
