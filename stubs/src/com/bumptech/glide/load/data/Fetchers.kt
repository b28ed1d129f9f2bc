// Stand-in for Glide's data fetchers for content Uris and asset paths (outside code).
package com.bumptech.glide.load.data

import android.content.ContentResolver
import android.content.res.AssetManager
import android.net.Uri

interface e_2

/** The stream fetcher for a content Uri; kind 0 is the stream fetcher, the only kind built here. */
class a_2(resolver: ContentResolver, uri: Uri, kind: Int) : e_2

/** The stream fetcher for an asset path; kind 0 is the stream fetcher, the only kind built here. */
class j_2(assets: AssetManager, path: String, kind: Int) : e_2
