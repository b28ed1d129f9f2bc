// Stand-in for protobuf's InvalidProtocolBufferException as shaded into Tink (obfuscated outside code).
package com.google.crypto.tink.shaded.protobuf;

import java.io.IOException;

public class B_2 extends IOException {
    public B_2(String message) {
        super(message);
    }
}
