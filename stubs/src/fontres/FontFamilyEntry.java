// Stand-in for AndroidX's parsed font-family resource entry (outside code); callers only pass it along.
package fontres;

public class FontFamilyEntry {
}
