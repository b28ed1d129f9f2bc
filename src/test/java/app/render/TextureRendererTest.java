package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.FloatBuffer;

import org.junit.Test;

/** TextureRenderer's layout rules: plain arithmetic in its constructor, so no Android runtime is needed. */
public class TextureRendererTest {
  private static final NormalizedRectF NO_PADDING = new NormalizedRectF(0, 0, 0, 0);

  /** A 1000x2000 view showing a same-sized mockup whose screen, grown 1.5 px a side, is 100,200 400x800. */
  private static TextureRenderer renderer(String mode, int textureWidth, int textureHeight) {
    return new TextureRenderer(1, 0, 2, 1000, 2000, 1000, 2000, 1f, new ScreenRect(101.5f, 201.5f, 397, 797),
        textureWidth, textureHeight, NO_PADDING, mode, "p", "label", null);
  }

  /** The quad's left, top, right and bottom in view pixels. */
  private static float[] quad(TextureRenderer r, FloatBuffer vertices) {
    float[] v = new float[8];
    vertices.position(0);
    vertices.get(v);
    float w = r.getViewWidthPx();
    float h = r.getViewHeightPx();
    return new float[] {(v[0] + 1) / 2 * w, (1 - v[5]) / 2 * h, (v[2] + 1) / 2 * w, (1 - v[1]) / 2 * h};
  }

  private static void assertCrop(TextureRenderer r, float... expected) {
    assertArrayEquals(expected,
        new float[] {r.getCropScaleX(), r.getCropScaleY(), r.getCropOffsetX(), r.getCropOffsetY()}, 1e-4f);
  }

  @Test
  public void fillStretchesCoverCropsAndContainLetterboxesTheVideo() {
    // The screen's aspect is 0.5: a 2:1 video is wider, a 1:4 video taller.
    TextureRenderer fill = renderer("fill", 1600, 800);
    assertCrop(fill, 1, 1, 0, 0);
    assertArrayEquals(new float[] {100, 200, 500, 1000}, quad(fill, fill.getContainVertexBuffer()), 1e-3f);

    TextureRenderer coverWide = renderer("cover", 1600, 800);
    assertCrop(coverWide, 0.25f, 1, 0.375f, 0);
    assertArrayEquals(new float[] {100, 200, 500, 1000}, quad(coverWide, coverWide.getContainVertexBuffer()), 1e-3f);
    assertCrop(renderer("cover", 400, 1600), 1, 0.5f, 0, 0.25f);

    TextureRenderer containWide = renderer("contain", 1600, 800);
    assertCrop(containWide, 1, 1, 0, 0);
    assertArrayEquals(new float[] {100, 500, 500, 700}, quad(containWide, containWide.getContainVertexBuffer()), 1e-3f);
    TextureRenderer containTall = renderer("contain", 400, 1600);
    assertArrayEquals(new float[] {200, 200, 400, 1000}, quad(containTall, containTall.getContainVertexBuffer()), 1e-3f);

    // The screen-rect quad and the mockup's quad do not depend on the mode.
    assertArrayEquals(new float[] {100, 200, 500, 1000}, quad(containTall, containTall.getScreenVertexBuffer()), 1e-3f);
    assertArrayEquals(new float[] {0, 0, 1000, 2000}, quad(containTall, containTall.getFitVertexBuffer()), 1e-3f);
  }

  @Test
  public void paddingIsScaledByDensityAndEnlargesTheVideoSoTheInsetFillsTheScreen() {
    // At density 2 the 10 px side padding is 20 px of a 400x800 screen at 100,200.
    TextureRenderer r = new TextureRenderer(1, 0, 2, 1000, 2000, 500, 1000, 2f,
        new ScreenRect(50.75f, 100.75f, 198.5f, 398.5f), 400, 800, new NormalizedRectF(10, 0, 10, 0), "fill", "p", "l", null);
    // The content scale is 400 / 360 on both axes; the left edge moves out by the padding.
    assertArrayEquals(new float[] {80, 200, 80 + 400 * 10f / 9, 200 + 800 * 10f / 9},
        quad(r, r.getContainVertexBuffer()), 1e-2f);

    // Padding that covers the whole width counts as a 1 px inset, and the scale stops at 10.
    TextureRenderer covered = new TextureRenderer(1, 0, 2, 1000, 2000, 1000, 2000, 1f,
        new ScreenRect(101.5f, 201.5f, 397, 797), 400, 800, new NormalizedRectF(300, 0, 300, 0), "fill", "p", "l", null);
    float[] q = quad(covered, covered.getContainVertexBuffer());
    assertEquals(4000, q[2] - q[0], 1e-1f);
  }

  @Test
  public void blurBuffersCountTwelvePixelCellsAndDensityIsClamped() {
    // A screen 1200 px wide is 100 cells; 400 px high is 33, raised to the minimum of 64.
    TextureRenderer r = new TextureRenderer(1, 0, 2, 1000, 2000, 1000, 2000, 1f,
        new ScreenRect(1.5f, 1.5f, 1197, 397), 400, 800, NO_PADDING, "fill", "p", "l", null);
    assertEquals(100, r.getBufferWidth());
    assertEquals(64, r.getBufferHeight());
    assertEquals(83, r.getFullWidthCells());
    assertEquals(167, r.getFullHeightCells());

    TextureRenderer large = new TextureRenderer(1, 0, 2, 1000, 2000, 100, 200, 10f,
        new ScreenRect(0, 0, 10, 10), 400, 800, NO_PADDING, "fill", "p", "l", null);
    assertEquals(250, large.getScaledWidthPx(), 0);
    assertEquals(375, large.getOffsetXPx(), 0);
    TextureRenderer small = new TextureRenderer(1, 0, 2, 1000, 2000, 100, 200, 0.1f,
        new ScreenRect(0, 0, 10, 10), 400, 800, NO_PADDING, "fill", "p", "l", null);
    assertEquals(50, small.getScaledHeightPx(), 0);
  }
}
