// Stand-in for the shaded Guava multimap builder that holds RTSP header values by name (outside code).
package headers

class ServiceManager(expectedKeys: Int) {
    var headerMap: Any? = null
}
