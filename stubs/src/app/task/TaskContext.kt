// Stand-in for Firebase App Check's background task context (outside code).
package app.task

/** The context a background task is started with. The challenge request takes it but needs nothing from it. */
class TaskContext
