/*
 * The user returned on login, cached as JSON by LoginActivity. MailsFragment reads its api_key
 * back.
 */
package calvato.kab.sekabar.models;

public class User {
    public int id;
    public String name;
    public String username;
    public String email;
    public String api_key;
    public String photo;
    public String default_photo;
    public String[] capabilities;
    public Meta role;
    public Meta position;
    public Meta instance;
    public Meta fraction;
}
