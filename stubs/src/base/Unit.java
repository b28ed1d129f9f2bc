// Stand-in for kotlin.Unit under the name R8 gave it (outside code: the Kotlin stdlib).
package base;

public final class Unit {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
