package demo;

public class Calc {
    public int add(int a, int b) {
        return a + b;
    }

    public int twice(int a) {
        // Reuses add, so overflow wraps as int addition does: twice(1 << 30) is negative.
        return add(a, a);
    }
}
