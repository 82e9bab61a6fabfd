package demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreeterTest {
    @Test
    public void testHello() {
        // Exact match, so the comma and single space matter.
        assertEquals("Hello, Ann", new Greeter().hello("Ann"));
    }
}
