/** Stand-in for the Kingdee Cosmic platform: entry to job sessions. */
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
