package androidx.activity.result;

public final class a_2 {

    public static StringBuilder b(String str) {
        return new StringBuilder(str);
    }
}
