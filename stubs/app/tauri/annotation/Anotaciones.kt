// Stand-in for the Tauri host's Android annotations (no registry here serves them): only those
// that DispositivoPlugin uses. The stand-in Plugin reads TauriPlugin's permissions.
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin(val permissions: Array<Permission> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val strings: Array<String> = [], val alias: String = "")

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback
