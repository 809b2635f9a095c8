package calvato.kab.sekabar.models;

/**
 * The password that opened a protected mail, kept per incoming_id so the mail reopens without
 * asking again.
 */
public class MailPassword {
    public int incoming_id;
    public String password;

    public MailPassword(int incoming_id, String password) {
        this.incoming_id = incoming_id;
        this.password = password;
    }
}
