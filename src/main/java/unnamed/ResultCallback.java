/*
 * Receives a result as a map of string extras, which may be null.
 */
package unnamed;

import java.util.Map;

public interface ResultCallback {
    public void onResult(Map<String,String> extras);
}
