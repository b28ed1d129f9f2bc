/*
 * Lays out a scaled source image and a screen rectangle inside a viewport, then draws textured
 * quads with OpenGL ES 2.0. The constructor does all the geometry once: it scales the source by a
 * clamped density, centres it in the view, places the padded screen rectangle, works out crop,
 * cover and fit UV scales and offsets, and stores the quads as direct float buffers in clip space.
 * The draw methods read those buffers together with program, attribute and uniform handles held in
 * mutable fields. Those fields start at 0 and are not assigned in this file, so they must be
 * filled in before any draw call. The readiness checks and drawBlurPass treat 0 as "not created",
 * and all GL calls need a current GL context on the calling thread.
 */
package app.render

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt

/**
 * Every geometry field is fixed at construction, so a new instance is needed whenever the view
 * size, source size, density, screen rect, texture size, padding or scaleMode changes.
 */
internal class TextureRenderer(
  val oesTextureId: Int,
  val viewportX: Int,
  val maskTextureId: Int,
  val viewWidthPx: Int,
  val viewHeightPx: Int,
  sourceWidthPx: Int,
  sourceHeightPx: Int,
  density: Float,
  screenRectPx: ScreenRect,
  textureWidthPx: Int,
  textureHeightPx: Int,
  paddingPx: NormalizedRectF,
  val scaleMode: String,
  val sourceTag: String,
  val sourceLabel: String,
  val sourceStamp: Long?,
) {
  val offsetXPx: Float
  val offsetYPx: Float
  val scaledWidthPx: Float
  val scaledHeightPx: Float
  val coverScaleX: Float
  val coverScaleY: Float
  val coverOffsetX: Float
  val coverOffsetY: Float
  val bufferWidth: Int
  val bufferHeight: Int
  val fullWidthCells: Int
  val fullHeightCells: Int
  val cropScaleX: Float
  val cropScaleY: Float
  val cropOffsetX: Float
  val cropOffsetY: Float
  val fitScaleX: Float
  val fitScaleY: Float
  val fitOffsetX: Float
  val fitOffsetY: Float
  val flippedUvBuffer: FloatBuffer
  val fullQuadBuffer: FloatBuffer
  val fitVertexBuffer: FloatBuffer
  val containVertexBuffer: FloatBuffer
  val uvBuffer: FloatBuffer
  val screenVertexBuffer: FloatBuffer
  /**
   * The handles from here to the end of the list default to 0. Unlike drawBlurPass, drawTexture
   * and drawOesTexture use their program and attribute handles without checking for 0.
   */
  var positionAttrib = 0
  var uvAttrib = 0
  var oesPositionAttrib = 0
  var oesUvAttrib = 0
  var oesSamplerUniform = 0
  var oesMatrixUniform = 0
  var oesScaleUniform = 0
  var oesOffsetUniform = 0
  var drawPositionAttrib = 0
  var drawUvAttrib = 0
  var drawSamplerUniform = 0
  var drawScaleUniform = 0
  var drawOffsetUniform = 0
  var secondaryPositionAttrib = 0
  var secondaryUvAttrib = 0
  var secondarySamplerUniform = 0
  var secondaryMaskSamplerUniform = 0
  var secondaryScaleUniform = 0
  var secondaryOffsetUniform = 0
  var secondarySizeUniform = 0
  var blurPositionAttrib = 0
  var blurUvAttrib = 0
  var blurColorUniform = 0
  var blurSamplerUniform = 0
  var blurOffsetUniform = 0
  var blurSizeUniform = 0
  var copySamplerUniform = 0
  var copyScaleUniform = 0
  var copyOffsetUniform = 0
  var copyProgram = 0
  var copyVertexShader = 0
  var blurProgram = 0
  var copyFragmentShader = 0
  var oesProgram = 0
  var drawProgram = 0
  var secondaryProgram = 0
  var secondaryPingTexture = 0
  var secondaryPongTexture = 0
  var secondaryPingFramebuffer = 0
  var secondaryPongFramebuffer = 0
  var oesVertexShader = 0
  var oesFragmentShader = 0
  var drawVertexShader = 0
  var drawFragmentShader = 0
  var blurVertexShader = 0
  var primaryPingTexture = 0
  var primaryPongTexture = 0
  var primaryPingFramebuffer = 0
  var primaryPongFramebuffer = 0
  var blurFragmentShader = 0
  var secondaryVertexShader = 0
  var secondaryFragmentShader = 0
  var copyTexture = 0
  var copyFramebuffer = 0

  init {
    val fullQuadPositions = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    val flippedUvs = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
    val uvs = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    // Density is clamped to 0.25..2.5. For example, density 3 becomes 2.5, so a 400x800 source is
    // laid out at 1000x2000 px.
    val scaleFactor = density.coerceIn(0.25f, 2.5f)
    val scaledW = sourceWidthPx * scaleFactor
    val scaledH = sourceHeightPx * scaleFactor
    // Centres the scaled source in the view. A view 1080 wide and a scaled width of 1000 give
    // offsetX = 40, and the offset goes negative when the source is larger than the view.
    val offsetX = (viewWidthPx.toFloat() - scaledW) / 2f
    val offsetY = (viewHeightPx.toFloat() - scaledH) / 2f
    this.offsetXPx = offsetX
    this.offsetYPx = offsetY
    this.scaledWidthPx = scaledW
    this.scaledHeightPx = scaledH
    val left = offsetX
    // Pixel coordinates (top-left origin) to clip space (-1..1, y up).
    fun toClipX(c: TextureRenderer, f: Float): Float = f / c.viewWidthPx * 2f - 1f
    fun toClipY(c: TextureRenderer, f: Float): Float = 1f - f / c.viewHeightPx * 2f
    // The larger pixel y is the lower edge on screen, so the first vertex is bottom-left in clip
    // space.
    val fullSourceVertices = floatArrayOf(
      toClipX(this, left),
      toClipY(this, offsetY + scaledH),
      toClipX(this, offsetX + scaledW),
      toClipY(this, offsetY + scaledH),
      toClipX(this, left),
      toClipY(this, offsetY),
      toClipX(this, offsetX + scaledW),
      toClipY(this, offsetY),
    )
    val left2 = screenRectPx.left
    // Screen-rect coordinates are in source pixels, so they are scaled and moved by the source
    // offset. The rect then grows by 1.5 px on each side, which adds 3 px to its width and height.
    val scaledScreenLeft = left2 * scaleFactor + offsetX - 1.5f
    val top2 = screenRectPx.top
    val scaledScreenTop = top2 * scaleFactor + offsetY - 1.5f
    val width = screenRectPx.width * scaleFactor + 2f * 1.5f
    val scaledScreenWidth = width
    val height = screenRectPx.height * scaleFactor + 2f * 1.5f
    val scaledScreenHeight = height
    // Buffer sizes are counted in cells of this many pixels, at least 64 each.
    val cellSize = 12f
    // cellSize is 12, so the guard against values below 1 never applies. A screen width of 603 px
    // gives 50.25, which rounds to 50 cells and is then raised to 64.
    val bufferWidthCells = kotlin.math.max(1, (scaledScreenWidth / if (cellSize < 1f) 1f else cellSize).roundToInt())
    this.bufferWidth = kotlin.math.max(64, bufferWidthCells)
    val bufferHeightCells = kotlin.math.max(1, (scaledScreenHeight / if (cellSize < 1f) 1f else cellSize).roundToInt())
    this.bufferHeight = kotlin.math.max(64, bufferHeightCells)
    // The same cell count is taken over the whole view. For example, 1080 px / 12 = 90 cells.
    val fullWidthCells = kotlin.math.max(1, (viewWidthPx.toFloat() / if (cellSize < 1f) 1f else cellSize).roundToInt())
    this.fullWidthCells = kotlin.math.max(64, fullWidthCells)
    val fullHeightCells = kotlin.math.max(1, (viewHeightPx.toFloat() / if (cellSize < 1f) 1f else cellSize).roundToInt())
    this.fullHeightCells = kotlin.math.max(64, fullHeightCells)
    // Zero or negative heights are replaced by 1 so the aspect divisions below cannot divide by
    // zero.
    val textureHeightSafe = if (textureHeightPx.toFloat() < 1f) 1f else textureHeightPx.toFloat()
    val safeScreenHeight = if (scaledScreenHeight < 1f) 1f else scaledScreenHeight
    val screenAspect = scaledScreenWidth / safeScreenHeight
    val viewHeightSafe = if (viewHeightPx.toFloat() < 1f) 1f else viewHeightPx.toFloat()
    val viewAspect = viewWidthPx.toFloat() / viewHeightSafe
    val textureAspect = textureWidthPx.toFloat() / textureHeightSafe
    val cropScaleX: Float
    val cropScaleY: Float
    val cropOffsetX: Float
    val cropOffsetY: Float
    // In cover mode the texture is cropped to the screen-rect aspect along its longer axis. For
    // textureAspect 2 and screenAspect 0.5, cropScaleX = 0.25 and cropOffsetX = 0.375, which keeps
    // the centred quarter of the width. Other modes keep the whole texture.
    if (scaleMode == "cover") {
      if (textureAspect > screenAspect) {
        // The lower bound of 0.01 keeps the UV scale above zero even for extreme aspect ratios.
        cropScaleX = (screenAspect / textureAspect).coerceIn(0.01f, 1f)
        cropScaleY = 1f
        cropOffsetX = (1f - cropScaleX) / 2f
        cropOffsetY = 0f
      } else {
        cropScaleX = 1f
        cropScaleY = (textureAspect / screenAspect).coerceIn(0.01f, 1f)
        cropOffsetX = 0f
        cropOffsetY = (1f - cropScaleY) / 2f
      }
    } else {
      cropScaleX = 1f
      cropScaleY = 1f
      cropOffsetX = 0f
      cropOffsetY = 0f
    }
    // In contain mode the texture is letterboxed inside the screen rect. A width of 300 and a
    // height of 600 with textureAspect 2 give a contained height of 150, moved down by (600 - 150)
    // / 2 = 225. Any other mode uses the whole screen rect.
    val fitRect =
      if (scaleMode != "contain") {
        floatArrayOf(scaledScreenLeft, scaledScreenTop, scaledScreenWidth, scaledScreenHeight)
      } else if (textureAspect > screenAspect) {
        val containedHeight = scaledScreenWidth / textureAspect
        floatArrayOf(
          scaledScreenLeft,
          scaledScreenTop + (scaledScreenHeight - containedHeight) / 2f,
          scaledScreenWidth,
          containedHeight,
        )
      } else {
        val containedWidth = scaledScreenHeight * textureAspect
        floatArrayOf(
          scaledScreenLeft + (scaledScreenWidth - containedWidth) / 2f,
          scaledScreenTop,
          containedWidth,
          scaledScreenHeight,
        )
      }
    val fitLeft = fitRect[0]
    val fitTop = fitRect[1]
    val fitWidth = fitRect[2]
    val fitHeight = fitRect[3]
    fun scalePadding(value: Float): Float = value * scaleFactor
    val paddingLeft = scalePadding(paddingPx.left)
    val paddingRight = scalePadding(paddingPx.right)
    val paddingTop = scalePadding(paddingPx.top)
    val paddingBottom = scalePadding(paddingPx.bottom)
    val insetWidth = scaledScreenWidth - paddingLeft - paddingRight
    val insetHeight = scaledScreenHeight - paddingTop - paddingBottom
    // An inset below 1 px, from padding larger than the rect, is treated as 1, which makes the
    // scale large. The clamp on the next line then caps it at 10.
    val scaleX = scaledScreenWidth / if (insetWidth < 1f) 1f else insetWidth
    val scaleY = scaledScreenHeight / if (insetHeight < 1f) 1f else insetHeight
    // Enlarge the content so the padded inset fills the screen rect.
    val contentScale = kotlin.math.max(scaleX, scaleY).coerceIn(0.1f, 10f)
    // The content is scaled about the screen-rect centre and then shifted, so its left edge lands
    // at screenLeft - paddingLeft and its width becomes contentScale times the width. For example,
    // W=400 and paddingLeft=paddingRight=20 give an inset of 360, scale 1.111 and paddingShiftX =
    // 0.111*200 - 20 = 2.2. The quad then spans screenLeft-20 to screenLeft+424.4.
    val paddingShiftX = (contentScale - 1f) * scaledScreenWidth / 2f - paddingLeft
    val paddingShiftY = (contentScale - 1f) * scaledScreenHeight / 2f - paddingTop
    val centerX = scaledScreenLeft + scaledScreenWidth / 2f
    val centerY = scaledScreenTop + scaledScreenHeight / 2f
    // Each edge of the fit rect is scaled about the screen-rect centre and then moved by the
    // padding shift. When scaleMode is not contain, the fit rect equals the screen rect, which
    // gives the case worked through above.
    val shiftedLeft = centerX + (fitLeft - centerX) * contentScale + paddingShiftX
    val shiftedRight = centerX + (fitLeft + fitWidth - centerX) * contentScale + paddingShiftX
    val shiftedBottom = centerY + (fitTop + fitHeight - centerY) * contentScale + paddingShiftY
    val shiftedTop = centerY + (fitTop - centerY) * contentScale + paddingShiftY
    val containVertices = floatArrayOf(
      toClipX(this, shiftedLeft),
      toClipY(this, shiftedBottom),
      toClipX(this, shiftedRight),
      toClipY(this, shiftedBottom),
      toClipX(this, shiftedLeft),
      toClipY(this, shiftedTop),
      toClipX(this, shiftedRight),
      toClipY(this, shiftedTop),
    )
    val coverScaleX: Float
    val coverScaleY: Float
    val coverOffsetX: Float
    val coverOffsetY: Float
    // Unlike the crop values, these are worked out whatever scaleMode is. They match the crop
    // values exactly when scaleMode is "cover".
    if (textureAspect > screenAspect) {
      coverScaleX = (screenAspect / textureAspect).coerceIn(0.01f, 1f)
      coverScaleY = 1f
      coverOffsetX = (1f - coverScaleX) / 2f
      coverOffsetY = 0f
    } else {
      coverScaleX = 1f
      coverScaleY = (textureAspect / screenAspect).coerceIn(0.01f, 1f)
      coverOffsetX = 0f
      coverOffsetY = (1f - coverScaleY) / 2f
    }
    val fitScaleX: Float
    val fitScaleY: Float
    val fitOffsetX: Float
    val fitOffsetY: Float
    // This matches the texture against the whole view rather than the screen rect. For
    // textureAspect 0.5 and viewAspect 1, fitScaleY = 0.5 and fitOffsetY = 0.25.
    if (textureAspect > viewAspect) {
      fitScaleX = (viewAspect / textureAspect).coerceIn(0.01f, 1f)
      fitScaleY = 1f
      fitOffsetX = (1f - fitScaleX) / 2f
      fitOffsetY = 0f
    } else {
      fitScaleX = 1f
      fitScaleY = (textureAspect / viewAspect).coerceIn(0.01f, 1f)
      fitOffsetX = 0f
      fitOffsetY = (1f - fitScaleY) / 2f
    }
    // This quad is the expanded screen rect without padding or contain adjustment. drawBlurPass
    // draws it.
    val screenLeft = scaledScreenLeft
    val screenTop = scaledScreenTop
    val screenRight = scaledScreenLeft + scaledScreenWidth
    val screenBottom = scaledScreenTop + scaledScreenHeight
    val screenVertices = floatArrayOf(
      toClipX(this, screenLeft),
      toClipY(this, screenBottom),
      toClipX(this, screenRight),
      toClipY(this, screenBottom),
      toClipX(this, screenLeft),
      toClipY(this, screenTop),
      toClipX(this, screenRight),
      toClipY(this, screenTop),
    )
    this.cropScaleX = cropScaleX
    this.cropScaleY = cropScaleY
    this.cropOffsetX = cropOffsetX
    this.cropOffsetY = cropOffsetY
    this.fitScaleX = fitScaleX
    this.fitScaleY = fitScaleY
    this.fitOffsetX = fitOffsetX
    this.fitOffsetY = fitOffsetY
    this.coverScaleX = coverScaleX
    this.coverScaleY = coverScaleY
    this.coverOffsetX = coverOffsetX
    this.coverOffsetY = coverOffsetY
    // The flipped UVs swap v = 0 and v = 1, so a texture is sampled upside down compared with
    // uvBuffer on the same vertex order.
    this.flippedUvBuffer = createFloatBuffer(flippedUvs)
    this.fullQuadBuffer = createFloatBuffer(fullQuadPositions)
    this.fitVertexBuffer = createFloatBuffer(fullSourceVertices)
    this.containVertexBuffer = createFloatBuffer(containVertices)
    this.uvBuffer = createFloatBuffer(uvs)
    this.screenVertexBuffer = createFloatBuffer(screenVertices)
  }

  /**
   * Draws textureId over the whole viewport, because the quad spans clip space -1..1. It uses
   * drawProgram on texture unit 0, and scale and offset go to the shader only if their uniform
   * locations exist.
   */
  fun drawTexture(
    scaleX: Float,
    scaleY: Float,
    offsetX: Float,
    offsetY: Float,
    textureId: Int,
  ) {
    GLES20.glUseProgram(drawProgram)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
    GLES20.glUniform1i(drawSamplerUniform, 0)
    // Uniform locations are -1 when the shader does not declare them, so each upload is skipped in
    // that case rather than sent to an invalid location.
    if (drawScaleUniform >= 0) {
      GLES20.glUniform2f(drawScaleUniform, scaleX, scaleY)
    }
    if (drawOffsetUniform >= 0) {
      GLES20.glUniform2f(drawOffsetUniform, offsetX, offsetY)
    }
    // The buffer position is reset before each use because glVertexAttribPointer reads from the
    // buffer's current position.
    fullQuadBuffer?.let { buffer ->
      buffer.position(0)
      GLES20.glEnableVertexAttribArray(drawPositionAttrib)
      GLES20.glVertexAttribPointer(
        drawPositionAttrib,
        2,
        GLES20.GL_FLOAT,
        false,
        0,
        buffer,
      )
    }
    uvBuffer?.let { buffer ->
      buffer.position(0)
      GLES20.glEnableVertexAttribArray(drawUvAttrib)
      GLES20.glVertexAttribPointer(drawUvAttrib, 2, GLES20.GL_FLOAT, false, 0, buffer)
    }
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    // The attribute arrays are disabled after drawing so that later draws with other programs do
    // not use arrays that are still enabled.
    GLES20.glDisableVertexAttribArray(drawPositionAttrib)
    GLES20.glDisableVertexAttribArray(drawUvAttrib)
  }

  /**
   * Samples the external OES texture oesTextureId through oesProgram over the full viewport quad.
   * matrix must hold at least 16 floats in column-major order, because it is uploaded untransposed
   * from index 0.
   */
  fun drawOesTexture(
    matrix: FloatArray,
    scaleX: Float,
    scaleY: Float,
    offsetX: Float,
    offsetY: Float,
  ) {
    GLES20.glUseProgram(oesProgram)
    if (oesMatrixUniform >= 0) {
      GLES20.glUniformMatrix4fv(oesMatrixUniform, 1, false, matrix, 0)
    }
    if (oesScaleUniform >= 0) {
      GLES20.glUniform2f(oesScaleUniform, scaleX, scaleY)
    }
    if (oesOffsetUniform >= 0) {
      GLES20.glUniform2f(oesOffsetUniform, offsetX, offsetY)
    }
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    // External OES textures must be bound to GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
    GLES20.glUniform1i(oesSamplerUniform, 0)
    fullQuadBuffer?.let { buffer ->
      buffer.position(0)
      GLES20.glEnableVertexAttribArray(oesPositionAttrib)
      GLES20.glVertexAttribPointer(
        oesPositionAttrib,
        2,
        GLES20.GL_FLOAT,
        false,
        0,
        buffer,
      )
    }
    uvBuffer?.let { buffer ->
      buffer.position(0)
      GLES20.glEnableVertexAttribArray(oesUvAttrib)
      GLES20.glVertexAttribPointer(oesUvAttrib, 2, GLES20.GL_FLOAT, false, 0, buffer)
    }
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(oesPositionAttrib)
    GLES20.glDisableVertexAttribArray(oesUvAttrib)
  }

  /**
   * Does nothing when blurProgram is 0. This samples maskTextureId on unit 1 and leaves unit 1
   * active afterwards. The other draw methods select unit 0 themselves.
   */
  fun drawBlurPass(
    red: Float,
    green: Float,
    blue: Float,
  ) {
    if (blurProgram == 0) {
      return
    }
    GLES20.glUseProgram(blurProgram)
    if (blurColorUniform >= 0) {
      GLES20.glUniform4f(blurColorUniform, red, green, blue, 1f)
    }
    if (blurSamplerUniform >= 0) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId)
      GLES20.glUniform1i(blurSamplerUniform, 1)
    }
    // GL window coordinates have their origin at the bottom left, so the top-left pixel offset is
    // flipped. For a view 2000 high, offsetYPx 100 and scaledHeightPx 1600, the y offset is 2000 -
    // 1700 = 300, which is the distance from the bottom of the view to the bottom of the source.
    if (blurOffsetUniform >= 0 && blurSizeUniform >= 0) {
      GLES20.glUniform2f(
        blurOffsetUniform,
        offsetXPx,
        viewHeightPx.toFloat() - (offsetYPx + scaledHeightPx),
      )
      GLES20.glUniform2f(blurSizeUniform, scaledWidthPx, scaledHeightPx)
    }
    // Unlike the other draw methods, this one skips any attribute whose location is negative. It
    // still issues the draw call.
    screenVertexBuffer?.let { buffer ->
      if (blurPositionAttrib >= 0) {
        buffer.position(0)
        GLES20.glEnableVertexAttribArray(blurPositionAttrib)
        GLES20.glVertexAttribPointer(
          blurPositionAttrib,
          2,
          GLES20.GL_FLOAT,
          false,
          0,
          buffer,
        )
      }
    }
    flippedUvBuffer?.let { buffer ->
      if (blurUvAttrib >= 0) {
        buffer.position(0)
        GLES20.glEnableVertexAttribArray(blurUvAttrib)
        GLES20.glVertexAttribPointer(blurUvAttrib, 2, GLES20.GL_FLOAT, false, 0, buffer)
      }
    }
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    if (blurPositionAttrib >= 0) {
      GLES20.glDisableVertexAttribArray(blurPositionAttrib)
    }
    if (blurUvAttrib >= 0) {
      GLES20.glDisableVertexAttribArray(blurUvAttrib)
    }
  }

  /**
   * True only when the OES and draw programs and both primary ping and pong textures and
   * framebuffers have non-zero handles.
   */
  fun isPrimaryReady(): Boolean =
    oesProgram != 0 &&
      drawProgram != 0 &&
      primaryPingTexture != 0 &&
      primaryPongTexture != 0 &&
      primaryPingFramebuffer != 0 &&
      primaryPongFramebuffer != 0 &&
      fullQuadBuffer != null &&
      uvBuffer != null

  /**
   * This needs the same programs as the primary check plus secondaryProgram and the secondary ping
   * and pong textures and framebuffers. It does not look at the primary targets.
   */
  fun isSecondaryReady(): Boolean =
    oesProgram != 0 &&
      drawProgram != 0 &&
      secondaryProgram != 0 &&
      secondaryPingTexture != 0 &&
      secondaryPongTexture != 0 &&
      secondaryPingFramebuffer != 0 &&
      secondaryPongFramebuffer != 0 &&
      fullQuadBuffer != null &&
      uvBuffer != null &&
      screenVertexBuffer != null

  companion object {
    /**
     * Allocates 4 bytes per float in native byte order, as GL client-side arrays need. The
     * position is reset to 0 after put, so GL reads from the first value.
     */
    fun createFloatBuffer(values: FloatArray): FloatBuffer {
      val buffer =
        ByteBuffer.allocateDirect(values.size * 4)
          .order(ByteOrder.nativeOrder())
          .asFloatBuffer()
      buffer.put(values)
      buffer.position(0)
      return buffer
    }

    /**
     * Allocates RGBA8 storage of the given size with no initial data, using linear filtering and
     * clamp-to-edge wrapping. The 0 binding on the active unit is restored afterwards.
     */
    fun createEmptyTexture(
      width: Int,
      height: Int,
    ): Int {
      val textures = IntArray(1)
      GLES20.glGenTextures(1, textures, 0)
      val textureId = textures[0]
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_LINEAR,
      )
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MAG_FILTER,
        GLES20.GL_LINEAR,
      )
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_WRAP_S,
        GLES20.GL_CLAMP_TO_EDGE,
      )
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_WRAP_T,
        GLES20.GL_CLAMP_TO_EDGE,
      )
      GLES20.glTexImage2D(
        GLES20.GL_TEXTURE_2D,
        0,
        GLES20.GL_RGBA,
        width,
        height,
        0,
        GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE,
        null,
      )
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
      // glGetError returns any error still pending, so an error left by an earlier unrelated GL
      // call also makes this throw. The new texture is not deleted when that happens.
      val error = GLES20.glGetError()
      if (error != GLES20.GL_NO_ERROR) {
        Log.e("GlShaders", "createEmptyRgbaTexture: glError $error")
        throw RuntimeException("createEmptyRgbaTexture: glError $error")
      }
      return textureId
    }

    /**
     * Attaches level 0 of textureId as the only colour attachment. The texture must already have
     * storage, such as one from createEmptyTexture, or the completeness check fails.
     */
    fun createFramebuffer(textureId: Int): Int {
      val framebuffers = IntArray(1)
      GLES20.glGenFramebuffers(1, framebuffers, 0)
      val framebufferId = framebuffers[0]
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
      GLES20.glFramebufferTexture2D(
        GLES20.GL_FRAMEBUFFER,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_TEXTURE_2D,
        textureId,
        0,
      )
      val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
      if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
        // The default framebuffer is bound again before throwing, so a failure leaves binding 0
        // just as success does.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        throw RuntimeException("Framebuffer not complete: status=$status")
      }
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
      val error = GLES20.glGetError()
      if (error != GLES20.GL_NO_ERROR) {
        Log.e("GlShaders", "createFramebufferForTexture: glError $error")
        throw RuntimeException("createFramebufferForTexture: glError $error")
      }
      return framebufferId
    }
  }
}
