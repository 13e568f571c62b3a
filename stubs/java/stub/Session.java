// Stand-in for the back-end server used by runs and tests: one signed-in session, keyed in the server by
// its cookie text "JSESSIONID=<uuid>".
package stub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Session {
    /** The user's row from pub_user: lower-case column names, values as text. */
    public final Map<String, String> user;
    /** Per-session state for handlers (e.g. a shopping cart). */
    public final Map<String, Object> attrs = Collections.synchronizedMap(new HashMap<>());

    public Session(Map<String, String> user) {
        this.user = user;
    }
}
