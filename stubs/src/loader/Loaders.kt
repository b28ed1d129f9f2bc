// Stand-in for Glide's model loaders and their factories (outside code).
package loader

import android.content.ContentResolver
import android.content.res.AssetManager
import android.content.res.Resources
import android.net.Uri
import com.bumptech.glide.load.data.a_2
import com.bumptech.glide.load.data.e_2
import java.io.InputStream

interface ResourceLoader

interface LoaderFactory {
    fun build(factories: LoaderRegistry): ResourceLoader
}

interface AssetFetcherFactory {
    fun buildFetcher(root: AssetManager, path: String): e_2
}

interface UriFetcherFactory {
    fun buildFetcher(uri: Uri): e_2
}

/** Builds loaders by model and data class; only Uri to InputStream, read through the content resolver, exists. */
class LoaderRegistry(private val resolver: ContentResolver) {
    fun build(modelClass: Class<*>, dataClass: Class<*>): ResourceLoader {
        require(modelClass == Uri::class.java && dataClass == InputStream::class.java) {
            "No loader for $modelClass to $dataClass"
        }
        return UriResourceLoader(object : UriFetcherFactory {
            override fun buildFetcher(uri: Uri): e_2 = a_2(resolver, uri, 0)
        })
    }
}

class UriResourceLoader(factory: UriFetcherFactory) : ResourceLoader

/** The loader for either asset Uris (file:///android_asset/...) or resource ids. */
class MultiSourceLoader : ResourceLoader {
    constructor(kind: Int, assets: AssetManager, factory: AssetFetcherFactory)

    constructor(resources: Resources, uriLoader: ResourceLoader)
}
