// Stand-in for kotlin.jvm.functions.Function0 under the name R8 gave it (outside code: the Kotlin stdlib).
package actions;

public interface Action extends kotlin.jvm.functions.Function0<Object> {
}
