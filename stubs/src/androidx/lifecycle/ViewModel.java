// Stand-in for AndroidX ViewModel (outside code).
package androidx.lifecycle;

public abstract class ViewModel {
}
