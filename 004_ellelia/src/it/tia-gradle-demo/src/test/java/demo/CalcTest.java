package demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalcTest {
    @Test
    public void testAdd() {
        // Expected value comes first, then the actual value.
        assertEquals(5, new Calc().add(2, 3));
    }
}
