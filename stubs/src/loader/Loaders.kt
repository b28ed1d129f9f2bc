// Stand-in for Glide's model loaders and their factories (outside code).
package loader

import android.content.ContentResolver
import android.content.res.AssetManager
import android.content.res.Resources
import android.net.Uri
import com.bumptech.glide.load.data.a_2
import com.bumptech.glide.load.data.e_2
import java.io.InputStream

interface ResourceLoader {
    fun buildLoadData(model: Any): e_2
}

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

class UriResourceLoader(private val factory: UriFetcherFactory) : ResourceLoader {
    override fun buildLoadData(model: Any): e_2 = factory.buildFetcher(model as Uri)
}

/** Loads either asset Uris (file:///android_asset/...) or resource ids, which become android.resource Uris. */
class MultiSourceLoader private constructor(
    private val assets: AssetManager?,
    private val fetchers: AssetFetcherFactory?,
    private val resources: Resources?,
    private val uriLoader: ResourceLoader?,
) : ResourceLoader {
    constructor(kind: Int, assets: AssetManager, factory: AssetFetcherFactory) : this(assets, factory, null, null)

    constructor(resources: Resources, uriLoader: ResourceLoader) : this(null, null, resources, uriLoader)

    override fun buildLoadData(model: Any): e_2 {
        if (resources != null) {
            val id = model as Int
            val uri = Uri.parse(
                "android.resource://" + resources.getResourcePackageName(id) + "/" +
                    resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id),
            )
            return uriLoader!!.buildLoadData(uri)
        }
        val path = (model as Uri).toString().removePrefix("file:///android_asset/")
        return fetchers!!.buildFetcher(assets!!, path)
    }
}
