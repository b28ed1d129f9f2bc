// Stand-in for a permissions library's callback interface (outside code).
package permissions

interface PermissionCallback {
    fun onPermissionsNeeded(needPermissions: List<String>)
    fun onPermissionsResult(deniedPermissions: List<String>, grantedPermissions: List<String>, needPermissions: List<String>)
}
