package demo;

public class Greeter {
    public String hello(String name) {
        // A null name gives "Hello, null", because string concatenation prints null that way.
        return "Hello, " + name;
    }
}
