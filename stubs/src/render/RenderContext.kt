// Stand-in for a GL pipeline's render context, which pairs a surface configuration with an EGL core (outside code).
package render

import display.SurfaceConfig
import gl.EglCore

class RenderContext(config: SurfaceConfig, val core: EglCore)
