// Stand-in for AndroidX FontsContractCompat's font description (outside code).
package fontprovider;

public class FontInfo {
    public final int weight;
    public final boolean italic;

    public FontInfo(int weight, boolean italic) {
        this.weight = weight;
        this.italic = italic;
    }
}
