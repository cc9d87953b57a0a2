/**
 * A script variable, declared by the '7' command.
 */
public class Variable {
    public String name;
    public int value;
}
