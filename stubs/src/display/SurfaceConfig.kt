// Stand-in for a GL pipeline's output surface configuration (outside code).
package display

class SurfaceConfig(width: Int, height: Int)
