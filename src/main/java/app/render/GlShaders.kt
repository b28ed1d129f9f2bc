package app.render

import android.opengl.GLES20
import android.util.Log

/**
 * The shader sources and program set-up that TextureRenderer leaves to its user. Each program is
 * written for the handles the renderer declares: the attribute and uniform names below are looked
 * up once and stored in the renderer's location fields, so its draw passes find them there.
 */
internal object GlShaders {
    private const val TAG = "GlShaders"

    // The draw and copy passes sample a 2D texture with a scaled and shifted UV. Fragments whose UV
    // falls outside 0..1 are dropped, so a full-screen quad can place a smaller image without
    // smearing its edge texels across the rest of the frame.
    private const val TEXTURE_VERTEX = """
        attribute vec4 aPosition;
        attribute vec2 aUv;
        uniform vec2 uScale;
        uniform vec2 uOffset;
        varying vec2 vUv;
        void main() {
            gl_Position = aPosition;
            vUv = aUv * uScale + uOffset;
        }
    """
    private const val TEXTURE_FRAGMENT = """
        precision mediump float;
        uniform sampler2D uTexture;
        varying vec2 vUv;
        void main() {
            if (vUv.x < 0.0 || vUv.y < 0.0 || vUv.x > 1.0 || vUv.y > 1.0) discard;
            gl_FragColor = texture2D(uTexture, vUv);
        }
    """

    // The crop (scale and offset) is applied before the SurfaceTexture's transform, because the
    // crop is chosen in the video's own UV space and the transform maps that into the buffer.
    private const val OES_VERTEX = """
        attribute vec4 aPosition;
        attribute vec2 aUv;
        uniform mat4 uMatrix;
        uniform vec2 uScale;
        uniform vec2 uOffset;
        varying vec2 vUv;
        void main() {
            gl_Position = aPosition;
            vUv = (uMatrix * vec4(aUv * uScale + uOffset, 0.0, 1.0)).xy;
        }
    """
    private const val OES_FRAGMENT = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        uniform samplerExternalOES uTexture;
        varying vec2 vUv;
        void main() {
            gl_FragColor = texture2D(uTexture, vUv);
        }
    """

    // The mask is the mockup-sized screen mask. It is looked up by window position: uSize holds the
    // scaled mockup rect (left, bottom, width, height in pixels, bottom-left origin), and its rows are
    // flipped because bitmaps are uploaded top row first. Only the mask's alpha counts, so the
    // result is premultiplied and is blended with ONE, ONE_MINUS_SRC_ALPHA.
    private const val MASKED_FRAGMENT = """
        precision mediump float;
        uniform sampler2D uTexture;
        uniform sampler2D uMask;
        uniform vec4 uSize;
        varying vec2 vUv;
        void main() {
            vec2 m = (gl_FragCoord.xy - uSize.xy) / uSize.zw;
            float a = texture2D(uMask, vec2(m.x, 1.0 - m.y)).a;
            gl_FragColor = vec4(texture2D(uTexture, vUv).rgb, 1.0) * a;
        }
    """

    // drawBlurPass fills the screen rect with one colour where the screen mask (the renderer's
    // maskTextureId) covers it. The UV attribute is declared so the pass's vertex layout stays valid,
    // while the mask is looked up by window position as in the masked pass.
    private const val BLUR_VERTEX = """
        attribute vec4 aPosition;
        attribute vec2 aUv;
        varying vec2 vUv;
        void main() {
            gl_Position = aPosition;
            vUv = aUv;
        }
    """
    private const val BLUR_FRAGMENT = """
        precision mediump float;
        uniform vec4 uColor;
        uniform sampler2D uTexture;
        uniform vec2 uOffset;
        uniform vec2 uSize;
        varying vec2 vUv;
        void main() {
            vec2 m = (gl_FragCoord.xy - uOffset) / uSize;
            gl_FragColor = uColor * texture2D(uTexture, vec2(m.x, 1.0 - m.y)).a;
        }
    """

    /**
     * Compiles and links every program and stores the handles and locations in the renderer, then
     * allocates its ping/pong buffers: the primary pair at the view's cell size (the blurred
     * background), the secondary pair at the screen rect's cell size (the blurred screen fill) and
     * the copy target at the video's size.
     */
    fun setUp(r: TextureRenderer, videoWidth: Int, videoHeight: Int) {
        r.oesVertexShader = compile(GLES20.GL_VERTEX_SHADER, OES_VERTEX)
        r.oesFragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, OES_FRAGMENT)
        r.oesProgram = link(r.oesVertexShader, r.oesFragmentShader)
        r.oesPositionAttrib = attrib(r.oesProgram, "aPosition")
        r.oesUvAttrib = attrib(r.oesProgram, "aUv")
        r.oesSamplerUniform = uniform(r.oesProgram, "uTexture")
        r.oesMatrixUniform = uniform(r.oesProgram, "uMatrix")
        r.oesScaleUniform = uniform(r.oesProgram, "uScale")
        r.oesOffsetUniform = uniform(r.oesProgram, "uOffset")

        r.drawVertexShader = compile(GLES20.GL_VERTEX_SHADER, TEXTURE_VERTEX)
        r.drawFragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, TEXTURE_FRAGMENT)
        r.drawProgram = link(r.drawVertexShader, r.drawFragmentShader)
        r.drawPositionAttrib = attrib(r.drawProgram, "aPosition")
        r.drawUvAttrib = attrib(r.drawProgram, "aUv")
        r.drawSamplerUniform = uniform(r.drawProgram, "uTexture")
        r.drawScaleUniform = uniform(r.drawProgram, "uScale")
        r.drawOffsetUniform = uniform(r.drawProgram, "uOffset")

        // The copy program draws a 2D texture over any quad; it uses the renderer's general
        // position and UV attributes.
        r.copyVertexShader = compile(GLES20.GL_VERTEX_SHADER, TEXTURE_VERTEX)
        r.copyFragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, TEXTURE_FRAGMENT)
        r.copyProgram = link(r.copyVertexShader, r.copyFragmentShader)
        r.positionAttrib = attrib(r.copyProgram, "aPosition")
        r.uvAttrib = attrib(r.copyProgram, "aUv")
        r.copySamplerUniform = uniform(r.copyProgram, "uTexture")
        r.copyScaleUniform = uniform(r.copyProgram, "uScale")
        r.copyOffsetUniform = uniform(r.copyProgram, "uOffset")

        r.secondaryVertexShader = compile(GLES20.GL_VERTEX_SHADER, TEXTURE_VERTEX)
        r.secondaryFragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, MASKED_FRAGMENT)
        r.secondaryProgram = link(r.secondaryVertexShader, r.secondaryFragmentShader)
        r.secondaryPositionAttrib = attrib(r.secondaryProgram, "aPosition")
        r.secondaryUvAttrib = attrib(r.secondaryProgram, "aUv")
        r.secondarySamplerUniform = uniform(r.secondaryProgram, "uTexture")
        r.secondaryMaskSamplerUniform = uniform(r.secondaryProgram, "uMask")
        r.secondaryScaleUniform = uniform(r.secondaryProgram, "uScale")
        r.secondaryOffsetUniform = uniform(r.secondaryProgram, "uOffset")
        r.secondarySizeUniform = uniform(r.secondaryProgram, "uSize")

        r.blurVertexShader = compile(GLES20.GL_VERTEX_SHADER, BLUR_VERTEX)
        r.blurFragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, BLUR_FRAGMENT)
        r.blurProgram = link(r.blurVertexShader, r.blurFragmentShader)
        r.blurPositionAttrib = attrib(r.blurProgram, "aPosition")
        r.blurUvAttrib = attrib(r.blurProgram, "aUv")
        r.blurColorUniform = uniform(r.blurProgram, "uColor")
        r.blurSamplerUniform = uniform(r.blurProgram, "uTexture")
        r.blurOffsetUniform = uniform(r.blurProgram, "uOffset")
        r.blurSizeUniform = uniform(r.blurProgram, "uSize")

        r.primaryPingTexture = TextureRenderer.createEmptyTexture(r.fullWidthCells, r.fullHeightCells)
        r.primaryPongTexture = TextureRenderer.createEmptyTexture(r.fullWidthCells, r.fullHeightCells)
        r.primaryPingFramebuffer = TextureRenderer.createFramebuffer(r.primaryPingTexture)
        r.primaryPongFramebuffer = TextureRenderer.createFramebuffer(r.primaryPongTexture)
        r.secondaryPingTexture = TextureRenderer.createEmptyTexture(r.bufferWidth, r.bufferHeight)
        r.secondaryPongTexture = TextureRenderer.createEmptyTexture(r.bufferWidth, r.bufferHeight)
        r.secondaryPingFramebuffer = TextureRenderer.createFramebuffer(r.secondaryPingTexture)
        r.secondaryPongFramebuffer = TextureRenderer.createFramebuffer(r.secondaryPongTexture)
        r.copyTexture = TextureRenderer.createEmptyTexture(videoWidth, videoHeight)
        r.copyFramebuffer = TextureRenderer.createFramebuffer(r.copyTexture)
    }

    /**
     * Frees what setUp created. The shaders were flagged for deletion when their programs were
     * linked, so deleting the programs frees them too; GL ignores 0 handles.
     */
    fun release(r: TextureRenderer) {
        for (program in intArrayOf(r.oesProgram, r.drawProgram, r.copyProgram, r.secondaryProgram, r.blurProgram)) {
            GLES20.glDeleteProgram(program)
        }
        val textures = intArrayOf(
            r.primaryPingTexture, r.primaryPongTexture, r.secondaryPingTexture, r.secondaryPongTexture, r.copyTexture,
        )
        GLES20.glDeleteTextures(textures.size, textures, 0)
        val framebuffers = intArrayOf(
            r.primaryPingFramebuffer, r.primaryPongFramebuffer, r.secondaryPingFramebuffer,
            r.secondaryPongFramebuffer, r.copyFramebuffer,
        )
        GLES20.glDeleteFramebuffers(framebuffers.size, framebuffers, 0)
    }

    private fun attrib(program: Int, name: String) = GLES20.glGetAttribLocation(program, name)

    private fun uniform(program: Int, name: String) = GLES20.glGetUniformLocation(program, name)

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source.trimIndent())
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (shader == 0 || status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            Log.e(TAG, "Shader compile failed: $log")
            throw RuntimeException("Shader compile failed: $log")
        }
        return shader
    }

    private fun link(vertexShader: Int, fragmentShader: Int): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        // A shader flagged for deletion lives until the last program using it is deleted.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (program == 0 || status[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            Log.e(TAG, "Program link failed: $log")
            throw RuntimeException("Program link failed: $log")
        }
        return program
    }
}
