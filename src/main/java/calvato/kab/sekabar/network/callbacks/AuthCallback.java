/*
 * Gson target for replies to login, token, reset and profile calls.
 */
package calvato.kab.sekabar.network.callbacks;

import calvato.kab.sekabar.models.User;

public class AuthCallback {
    public String status;
    public String message;
    public User user;
}
