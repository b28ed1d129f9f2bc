// Stand-in for a GL pipeline's EGL display and context holder (outside code).
package gl

class EglCore
