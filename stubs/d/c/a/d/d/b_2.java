// Stand-in for Play services' ConnectionResult (obfuscated d.c.a.d.d.b_2).
package d.c.a.d.d;

public final class b_2 {
    public final int code;

    public b_2(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + code + "}";
    }
}
