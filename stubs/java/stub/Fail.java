// Stand-in for the back-end server used by runs and tests: the exception a handler throws to answer
// {"error": message} (an expected refusal, printed without a stack trace).
package stub;

public class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public Fail(String message) {
        super(message);
    }
}
