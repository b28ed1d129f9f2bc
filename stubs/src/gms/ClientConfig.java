// Stand-in for the GMS client settings (outside code); callers only pass it along.
package gms;

public class ClientConfig {
}
