// Stand-in for FirebaseApp: a named app with its options (outside code).
package firebase

class AppInstance(val name: String, val options: Map<String, String>)
