// Stand-in for a protobuf message builder (obfuscated outside code): it holds the message being built.
package proto;

public final class MessageBuilder {
    /** The message build() hands out; replacing it is how the keyset changes. */
    public volatile Object message;

    public MessageBuilder(Object message) {
        this.message = message;
    }

    public Object build() {
        return message;
    }
}
